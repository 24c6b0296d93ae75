/*
 * Drives a landing screen whose four pages sit side by side and are chosen by the float field
 * offset: -1 (tomorrow), 0 (today), 1 (yesterday) and 2 (the previous-apps page).
 * dispatchTouchEvent turns drags and edge taps into changes of offset, the Snap handler eases
 * offset to the nearest whole page, and every change goes through updateLayout, which posts to
 * RefreshHandler so updateLayoutNow can reposition the icons, headline and previous-apps layout.
 * When the nearest page changes, updateContent reloads the title, rating stars and icons from
 * AppData, keyed by date strings. A static weak reference lets the static callbacks newData and
 * noConnection reach the live instance. onResume shows the splash or a loading dialog and starts a
 * one-second countdown loop, which onPause stops.
 */
package com.velneza.freeappmagic.activities.landing;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chartboost.sdk.Chartboost;
import com.crittercism.app.Crittercism;
import com.flurry.android.FlurryAgent;
import com.velneza.common.ShowcaseView;
import com.velneza.common.appdata.AppData;
import com.velneza.common.feedback.RegisterAppOpen;
import com.velneza.common.feedback.RegisterAppOpenStatistics;
import com.velneza.common.lazyloadcache.IAsyncFetchListener;
import com.velneza.common.lazyloadcache.ImageLoader;
import com.velneza.common.tools.Utils;
import com.velneza.freeappmagic.Global;
import com.velneza.freeappmagic.MSDate;
import com.velneza.freeappmagic.MyApp;
import com.velneza.freeappmagic.R;
import com.velneza.freeappmagic.activities.FreeAppMagic;
import com.velneza.freeappmagic.activities.RootActivity;
import com.velneza.freeappmagic.services.LocalNotification;
import com.tapjoy.TapjoyConnect;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class LandingActivity extends RootActivity implements ShowcaseView.OnShowcaseEventListener {

	@Override
	public final String TAG() {
		return "LandingActivity";
	}

	/**
	 * Set by vSkipSplashNextTime and read by maybeSplash, which clears it only when AppData
	 * already has data; otherwise the splash shows and the flag stays set.
	 */
	private static boolean skipSplashNextTime = false;

	public static void vSkipSplashNextTime() {
		skipSplashNextTime = true;
	}

	/**
	 * Lets the static callbacks reach the current screen without keeping it alive; it starts out
	 * holding null, so get() returns null until onCreate runs.
	 */
	private static WeakReference<LandingActivity> selfWeak = new WeakReference<LandingActivity>(null);

	public static LandingActivity getExistingInstance() {
		return selfWeak == null ? null : selfWeak.get();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assigned before the rest of setup so newData or noConnection, if triggered during it,
		// already reach this instance.
		selfWeak = new WeakReference<LandingActivity>(this);

		maybeShowTutorial();
		LocalNotification.scheduleNotification(this);

		/* Initialize Crittercism */
		Crittercism.initialize(getApplicationContext(), "YOUR_CRITTERCISM_APP_ID");

		RegisterAppOpen.registerAppOpen(this);
		Global.deleteNotifications(this);
		Global.registerForPushIfNeeded(this);

		/* Set our landing screen layout
		 * Designate linearIconLayout variable for use as swipe detection
		 */
		setContentView(R.layout.landing);
		linearIconLayout = findViewById(R.id.landingPage);

		// Screen geometry used by every setPosition call: ORIGINX is the horizontal centre and
		// ORIGINY the vertical centre of the icon row, e.g. width 720 gives ORIGINX 360 and
		// ORIGINY 252.
		WIDTH = Global.deviceDimensions().x;
		HEIGHT = Global.deviceDimensions().y;
		ORIGINX = WIDTH / 2;
		ORIGINY = WIDTH * 0.35;

		Utils.DLog.i(TAG(), TAG() + "linearIconLayout:" + linearIconLayout + " size:(" +
			WIDTH + "," + HEIGHT + ")");

		root = (AbsoluteLayout) findViewById(R.id.root);

		// Index 0 is left null so indices 1 to 3 line up with iconsAnimations and with the loop
		// counter in loadIcons.
		icons = new ImageView[] {
			null,
				(ImageView) findViewById(R.id.iconLeft),
				(ImageView) findViewById(R.id.iconCentre),
				(ImageView) findViewById(R.id.iconRight)
		};
		headlineTextview = (TextView)findViewById(R.id.headline_textview);
		headlineBackground = (ImageView) findViewById(R.id.headline_background);

		// The three animation fields are still null here; loadIcons replaces entries 1 to 3 with
		// the backgrounds it sets on the icons.
		iconsAnimations = new AnimationDrawable[] {
			null,
				iconLeftAnimation,
				iconCentreAnimation,
				iconRightAnimation
		};

		title = (TextView) findViewById(R.id.title);

		ratingStars = new ImageView[] {
			(ImageView) findViewById(R.id.rating1),
				(ImageView) findViewById(R.id.rating2),
				(ImageView) findViewById(R.id.rating3),
				(ImageView) findViewById(R.id.rating4),
				(ImageView) findViewById(R.id.rating5)
		};
		mSplashImage = (ImageView) findViewById(R.id.splashImageView);
		velnezaLogo = (ImageView) findViewById(R.id.velnezaLogo);
		mBackgroundPrevious = (ImageView) findViewById(R.id.background_previous);
		mMoreTab = (ImageView) findViewById(R.id.moreTab);


		RotateAnimation refreshAnim = (RotateAnimation)AnimationUtils.loadAnimation(this, R.anim.rotate_animation);
		// Loaded again in maybeSplash each time the splash is shown, so this instance only covers
		// the period before the first onResume.
		splashFadeOutAnim = AnimationUtils.loadAnimation(this, R.anim.slowfadeoutanimation);
		splashFadeOutAnim.setAnimationListener(animationOutListener);

		// loadPreviousLayout must come after WIDTH and HEIGHT are set, since it sizes the inflated
		// layout with them, and before onResume, whose updateContent calls the controller it
		// creates.
		initialiseLibraries();
		loadPreviousLayout();
	}  

	@Override
	public void onShowcaseViewHide(ShowcaseView showcaseView) {
	}

	@Override
	public void onShowcaseViewShow(ShowcaseView showcaseView) {
	}

	private void initialiseLibraries(){
		setupTapjoy();
		setupChartBoost();
	}


	@Override
	public void onResume() {
		super.onResume();

		FlurryAgent.logEvent("Landing_Screen_Opened");
		MyApp.LogEvent("Landing_Screen_Opened");
		RegisterAppOpenStatistics.userHasSeenMainPage(this);

		// The loading dialog may have been hidden if we entered and left an app
		if (mLoadingDialogue != null)
			mLoadingDialogue.setTitle(R.string.LOADING);

		NotificationManager notificationManager = (NotificationManager) getSystemService(
			NOTIFICATION_SERVICE);
		// Clears every notification of this app whenever the landing screen comes back to the
		// foreground.
		notificationManager.cancelAll();

		// The splash decision reads AppData before AppData.update runs; updateContent then fills
		// the page and resumeCountdown starts the title ticker.
		maybeSplash();

		AppData.update();
		updateContent();
		updateLayout();
		resumeCountdown();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (noConnectionMessage != null) {
			noConnectionMessage.cancel();
			noConnectionMessage = null;
		}
		// Pending AppData requests and the countdown loop are both stopped while the screen is
		// hidden; onResume restarts them.
		AppData.cancelRequests();
		pauseCountdown();
	}

	public void updateLayout() {
		// Defers the layout pass to RefreshHandler, which was created with the activity on the
		// main thread, so callers such as the touch handler and Snap only queue a message.
		refreshHandler.sendEmptyMessage(0);
	}

	private void updateLayoutNow() {
		// The icon container is sized once, to full width by 70% of width, e.g. 720 by 504.
		if (!hasSetLayoutSize) {
			linearIconLayout.setLayoutParams(new LinearLayout.LayoutParams((int) WIDTH,
				(int) (WIDTH * 0.7)));
			hasSetLayoutSize = true;
		}

		// Each view sits at a fixed distance from offset: icons[2] is centred when offset is 0,
		// icons[1] when offset is 1, and the previous layout reaches x = 0 when offset is 2; at
		// offset 0 that layout sits two screen widths to the left.
		setPosition(previousLayout, offset-2);
		setPosition(icons[1], offset - 1);
		setPosition(icons[2], offset);
		setPosition(icons[3], offset + 1);

		// The previous-apps background moves in step with the previous layout, at the same x.
		mBackgroundPrevious.setLayoutParams(new AbsoluteLayout.LayoutParams((int)WIDTH, (int)HEIGHT,
		  (int)(WIDTH*(offset-2)), 0));

		double ar = mMoreTab.getDrawable().getIntrinsicHeight() / mMoreTab.getDrawable().getIntrinsicWidth(); 

		// The more tab is 10% of the screen wide and five times its drawable's intrinsic height
		// tall; it sits at the left edge of the page one step off, vertically centred on ORIGINY.
		double newWidth = WIDTH*0.1;
		double newHeight = mMoreTab.getDrawable().getIntrinsicHeight()*5;  

		// Place the more tab as the first icon of the more apps screen
		mMoreTab.setLayoutParams(new AbsoluteLayout.LayoutParams((int)(newWidth), (int)newHeight,
			(int)(WIDTH*(offset-1)), (int) (ORIGINY - (newHeight/2))));

		mMoreTab.bringToFront();

		// Headline and its background share the same box: 80% of the width, starting 10% in from
		// the left, at the top of the screen.
		headlineTextview.setLayoutParams(new AbsoluteLayout.LayoutParams(
		  (int) (WIDTH * 0.8),
		  (int) (headlineHeight()),
		  (int) (WIDTH * 0.1f),
		  0
	  ));
		// integralOffset still names the page from the last updateContent; if the scroll has just
		// crossed a page boundary, the call at the end of this method refreshes the rest of the
		// content.
		headlineTextview.setText(headlineForOffset(integralOffset));
		headlineBackground.setLayoutParams(new AbsoluteLayout.LayoutParams(
			(int) (WIDTH * 0.8),
			(int) (headlineHeight()),
			(int) (WIDTH * 0.1f),
			0
		));

		if (integralOffset == OFFSET_PREVIOUS) {
			velnezaLogo.setVisibility(View.INVISIBLE);
		} else {
			velnezaLogo.setVisibility(View.VISIBLE);
		}

		// Hides the outer icon once it moves more than 1.5 pages from centre, where setPosition
		// would shrink it to 0.7 - 0.4*1.5 = 0.1 of the width or less.
		final double VISIBILITY_THRESHOLD = 0.5;
		if (offset < -VISIBILITY_THRESHOLD) {
			icons[1].setVisibility(View.INVISIBLE);
		} else {
			icons[1].setVisibility(View.VISIBLE);
		}
		if (offset > VISIBILITY_THRESHOLD) {
			icons[3].setVisibility(View.INVISIBLE);
		} else {
			icons[3].setVisibility(View.VISIBLE);
		}


		// snapTo changes as soon as offset crosses a half page, e.g. dragging from 0 to 0.6 gives
		// snapTo 1, so the content follows the nearest page rather than waiting for the snap to
		// finish.
		if (snapTo() != integralOffset) {
			// We've just scrolled and need to update the content from snapTo()
			updateContent();
		}
	}

	/**
	 * Twice the title text size dimension, in pixels; it uses the application context so it can be
	 * static.
	 */
	public static float headlineHeight() {
		return MyApp.getContext().getResources().getDimension(R.dimen.title_text_size) * 2f;
	}

	/**
	 * Places a headline as a fixed box 75% of the width and 1.5 text sizes tall, centred one full
	 * screen width per unit of offset; e.g. width 720 at offset 0 gives a 540-wide box at x = 90.
	 */
	public void setPosition(TextView headline, float abstractOffset) {
		assert HEIGHT > WIDTH;
		double distanceFromCentre = Math.abs( abstractOffset );
		double scale = 0.75;
		double absoluteSize = WIDTH * scale;
		int x = (int) (ORIGINX + abstractOffset * 1.0 * WIDTH
			- absoluteSize / 2
		);
		int y = 0;
		AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(
			(int) absoluteSize,
			(int) (1.5f * getResources().getDimension(R.dimen.title_text_size)),
			x,
			y
		);
		headline.setLayoutParams(layoutParams);
	}

	/**
	 * Icons shrink by 0.4 of the width per page away from centre and are spaced 0.6 widths apart;
	 * e.g. with width 720, offset 0 gives size 504 at (108, 0) and offset 1 gives size 216 at
	 * (684, 144).
	 */
	private void setPosition(ImageView iconView, float abstractOffset) {
		assert HEIGHT > WIDTH;
		double distanceFromCentre = Math.abs( abstractOffset );
		double scale = 0.7 - (0.4 * distanceFromCentre);
		double absoluteSize = WIDTH * scale;
		int x = (int) (ORIGINX + abstractOffset * 0.6 * WIDTH
			- absoluteSize / 2
		);
		int y = (int) (ORIGINY - absoluteSize / 2);
		AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(
			(int) absoluteSize,
			(int) absoluteSize,
			x,
			y
		);
		iconView.setLayoutParams(layoutParams);
	}

	/**
	 * The previous page is full width and starts below the headline, so its height is the screen
	 * height minus headlineHeight, and it moves one full width per unit of offset.
	 */
	private void setPosition(LinearLayout previousLayout, float abstractOffset) {

		assert HEIGHT > WIDTH;
		double distanceFromCentre = Math.abs( abstractOffset );
		double scale = 1.0;
		double absoluteSize = WIDTH * scale;
		int x = (int) (WIDTH * abstractOffset); // ORIGINX is the centre and we just want to start from the left edge
		int y = (int) (headlineHeight()); 
		AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(
			(int) absoluteSize,
			((int) HEIGHT - y ),
			x,
			y
		);
		previousLayout.setLayoutParams(layoutParams);
	} 


	/**
	 * Looks up a field for the current page, whose date is FAMDateString(-integralOffset); the
	 * parseInt round trip builds the key the same way loadIcons does and throws if the date string
	 * is not numeric.
	 */
	private String get(String what) {
		String dateString = ""+Integer.parseInt(
			MSDate.FAMDateString(-integralOffset));
		return AppData.get(dateString, what);
	}

	private void updateContent() {
		// Must be set first because get(), the branches below and the next headline all read
		// integralOffset.
		integralOffset = snapTo();
		Utils.DLog.e(TAG(),TAG() + " integral offset:"+integralOffset);
		if (integralOffset == OFFSET_TOMORROW) {
			// Set the rating bar based on tomorrow's app rating
			for (int iStar = 1; iStar <= 5; iStar++) {
				// A star is full when the whole part of the rating reaches its index, and half
				// when the rating is within 0.6 below it; e.g. rating 3.5 gives three full stars,
				// star 4 half (3.5 >= 3.4), and star 5 off.
				if ((int)(Float.parseFloat(get("appUserRating"))) >= iStar)
					ratingStars[iStar-1].setImageResource(R.drawable.star_large_on);
				else if (Float.parseFloat(get("appUserRating")) >= iStar - 0.6)
					ratingStars[iStar-1].setImageResource(R.drawable.star_large_half);
				else
					ratingStars[iStar-1].setImageResource(R.drawable.star_large_off);
			}

			// Tomorrow's page shows a countdown instead of the app title; TomorrowRunnable
			// rewrites it every second.
			title.setText(MSDate.tomorrowCountdownPretty());

		} else if (integralOffset == OFFSET_PREVIOUS){
			// The previous page shows no title or stars, and the open event is logged on every
			// content update that lands on it.
			title.setText("");
			for (int iStar = 1; iStar <= 5; iStar++)
			ratingStars[iStar-1].setImageDrawable(null);
			FlurryAgent.logEvent("More_Apps_Opened");
			MyApp.LogEvent("More_Apps_Opened");
		} else {
			title.setText(get("appTitle"));
			for (int iStar = 1; iStar <= 5; iStar++) {
				if ((int)(Float.parseFloat(get("appUserRating"))) >= iStar)
					ratingStars[iStar-1].setImageResource(R.drawable.star_large_on);
				else if (Float.parseFloat(get("appUserRating")) >= iStar - 0.6)
					ratingStars[iStar-1].setImageResource(R.drawable.star_large_half);
				else
					ratingStars[iStar-1].setImageResource(R.drawable.star_large_off);
			}
		}

		// Icons are fetched again on every page change; the controller was created by
		// loadPreviousLayout in onCreate.
		loadIcons();
		previousAppsViewController.updateContent();
	}


	/**
	 * True iff we finger-dragged in a way that seems intentional,
	 * as opposed to clicking with minor finger-movement.
	 */
	private boolean hasDragged() {
		// Measured as the largest horizontal distance in pixels from the touch-down point reached
		// during the gesture.
		return (maxDisplacement >= HASDRAGGEDTHRESHOLD);
	}

	/**
	 * Every touch is handled here and super.dispatchTouchEvent is never called, so child views get
	 * no touch events; taps reach previousAppsViewController.onClick or viewApp only through this
	 * method.
	 */
	@Override
	public boolean dispatchTouchEvent(final MotionEvent event) {
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				// A new touch stops any running snap and records the starting offset, which limits
				// the drag below to one page either way.
				maxDisplacement = 0;
				originalOffset = offset;
				if (snap != null) {
					// Cancel snap until further notice
					snap.removeMessages(0);
					snap = null;
				}

				// A tap within 10% of either edge nudges offset by 0.6 and lets Snap finish the
				// move, e.g. 0 becomes 0.6, snapTo gives 1, and the screen settles on yesterday;
				// touchDown stays false, so the matching ACTION_UP does nothing.
				if (event.getX() < 0.1 * WIDTH) {
					offset += 0.6;
					if (snap == null) {
						snap = new Snap();
						snap.sendEmptyMessageDelayed(0, 50);
					}
				} else if (WIDTH - event.getX() < 0.1 * WIDTH) {
					offset += -0.6;
					if (snap == null) {
						snap = new Snap();
						snap.sendEmptyMessageDelayed(0, 50);
					}
				} else {
					touchDown = true;
					touchOriginX = touchX = event.getX();
				}
				break;

			case MotionEvent.ACTION_UP:
				// A release without a real drag counts as a tap on the current page.
				if (touchDown) {
					if (!hasDragged()) {
						if (integralOffset == OFFSET_PREVIOUS) {
							previousAppsViewController.onClick(event);
						} else {
							viewApp(false);
						}
					}
					maxDisplacement = 0;
					touchDown = false;
					touchX = touchOriginX = 0;
					// After any release the offset eases to the nearest whole page.
					if (snap == null) {
						snap = new Snap();
						snap.sendEmptyMessageDelayed(0, 50);
					}
				}
				break;

			case MotionEvent.ACTION_MOVE:
				if (touchDown) {
					// 100 pixels of finger movement equal one page, and one gesture may move at
					// most one page from where it started.
					offset += 0.01 * (event.getX()-touchX);
					if ((offset-originalOffset) > 1) {
						offset = originalOffset+1;
					} else if ((offset-originalOffset) < -1) {
						offset = originalOffset-1;
					}
					touchX = event.getX();
					maxDisplacement = Math.max(maxDisplacement, Math.abs(touchX - touchOriginX));
				}
				break;

			default:
				break;
		}

		// Keeps offset within the four pages, -1 to 2, whatever the gesture or snap did.
		if (offset < OFFSET_TOMORROW) offset = OFFSET_TOMORROW;
		else if (offset > OFFSET_PREVIOUS) offset = OFFSET_PREVIOUS;

		updateLayout();
		return false;
	}

	/**
	 * Rounds to the nearest page with halves going up; adding 1.5 keeps the value positive for
	 * offsets of -1.5 or more, so the int cast acts as a floor, e.g. -0.6 becomes 0.9, then 0,
	 * then -1, and -0.4 becomes 1.1, then 1, then 0.
	 */
	public final int snapTo() {
		return ((int) (offset + 1.5)) - 1;
	}

	/**
	 * Tomorrow's app cannot be opened yet: the toast wording depends on whether the hour is before
	 * 17, and the view is still registered and logged.
	 */
	private void viewApp(boolean directDownload) {
		if (integralOffset == OFFSET_TOMORROW) {
			if ((new Date()).getHours() < 17) {
				Toast.makeText(this, R.string.TOO_SOON_TODAY, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, R.string.TOO_SOON_TOMORROW, Toast.LENGTH_LONG).show();
			}
			Global.registerView(Global.REGISTERVIEWMODE.APPVIEW, MSDate.FAMDateString(-integralOffset));
			FlurryAgent.logEvent("Tomorrows_App_Clicked");
			MyApp.LogEvent("Tomorrows_App_Clicked");
		} else {
			if (directDownload) {
				if (! Utils.isOnline(this)) {
					Log.i(TAG(),"We are not online");
					// One toast is kept and re-shown rather than creating a new one for each tap
					// while offline; onPause cancels and drops it.
					if (noConnectionMessage == null) {
						noConnectionMessage = Toast.makeText(
							this,
							R.string.NO_CONNECTION_RETRYING_MESSAGE,
							Toast.LENGTH_SHORT);
					} else {
						noConnectionMessage.cancel();
					}
					noConnectionMessage.show();
				} else {
					Global.registerView(Global.REGISTERVIEWMODE.APPSTOREVIEW, ""+Integer.parseInt(MSDate.FAMDateString(-integralOffset)));
					Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(get("appLink")));
					// Marks the external activity to be cleared from this task when the task is
					// reset, e.g. when the app is relaunched from the home screen.
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					startActivity(i);
				}
			} else {

				// Only today and yesterday get an App parameter on the analytics event.
				Map<String, String> appParams = new HashMap<String, String>();
				if (integralOffset == OFFSET_TODAY) {
					appParams.put("App", "Today");
				} else if (integralOffset == OFFSET_YESTERDAY) {
					appParams.put("App", "Yesterday");
				}

				FlurryAgent.logEvent("App_Screen_Opened", appParams);
				MyApp.LogEvent("App_Screen_Opened");

				Intent viewAppIntent = new Intent(this, FreeAppMagic.class);
				int date = Integer.parseInt(MSDate.FAMDateString(-integralOffset));

				// FreeAppMagic receives the page date as the string extra dateString, built with
				// the same parseInt round trip as get().
				viewAppIntent.putExtra("dateString",""+date);
				startActivity(viewAppIntent);
			}

		}
	}

	private void setupTapjoy() {
		TapjoyConnect.requestTapjoyConnect(this, "YOUR_TAPJOY_APP_ID", "YOUR_TAPJOY_SECRET_KEY");
	}

	/**
	 * Called once from onCreate; onStart, onStop and onBackPressed below pass the matching
	 * lifecycle calls to the same shared Chartboost instance.
	 */
	private void setupChartBoost() {
		Chartboost.sharedChartboost()
			.onCreate(this, "YOUR_CHARTBOOST_APP_ID", "YOUR_CHARTBOOST_APP_SIGNATURE", null);
		Chartboost.sharedChartboost().startSession();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Chartboost.sharedChartboost().onStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Chartboost.sharedChartboost().onStop(this);
	}

	@Override
	public void onBackPressed() {
		// If Chartboost reports it handled the back press, the activity stays open.
		if (!Chartboost.sharedChartboost().onBackPressed()) {
			super.onBackPressed();
		}
	}

	private Toast noConnectionMessage = null;

	//---------- Business logic ------------//

	// Offset numbers for the pages
	public static final int OFFSET_TOMORROW = -1,
	OFFSET_TODAY = 0,
	OFFSET_YESTERDAY = 1,
	OFFSET_PREVIOUS = 2;



	//---------- Animation Parameters ------------//
	public float offset = 0; // this variable controls the viewable icon
	private float originalOffset;

	/**
	 * Starts at a value no page has, so headlineForOffset returns an empty string and snapTo
	 * differs from it until updateContent runs.
	 */
	private int integralOffset = Integer.MAX_VALUE;

	//---------- UI Elements -----------//
	private AbsoluteLayout root;

	private ImageView[] icons;

	private LinearLayout previousLayout;

	private double WIDTH, HEIGHT, ORIGINX, ORIGINY;
	private boolean hasSetLayoutSize = false;

	private ImageView headlineBackground;
	private TextView headlineTextview;
	private TextView title;
	private ImageView[] ratingStars;

	private final RefreshHandler refreshHandler = new RefreshHandler();
	
	// Background of the previous apps layout
	private ImageView mBackgroundPrevious;
	private ImageView mMoreTab;
	private ImageView velnezaLogo;
	private AnimationDrawable[] iconsAnimations;
	private AnimationDrawable iconLeftAnimation;
	private AnimationDrawable iconCentreAnimation;
	private AnimationDrawable iconRightAnimation;

	// Install button
	private LinearLayout installButton;

	private View linearIconLayout;

	private Animation splashFadeOutAnim;
	private ImageView mSplashImage;
	private ProgressDialog mLoadingDialogue;

	private boolean touchDown = false;
	private double touchX = 0, touchOriginX = 0;
	private double maxDisplacement = 0;

	public static final double HASDRAGGEDTHRESHOLD = 5.;

	private Handler countdownHandler;
	private PreviousAppsViewController previousAppsViewController;
	/**
	 * Non-null while an easing sequence is scheduled; ACTION_DOWN removes its messages and clears
	 * it.
	 */
	private Snap snap;

	public final boolean isMainScreen = true;

	/**
	 * Each run posts a fresh instance one second later, forming a loop that only pauseCountdown
	 * stops; when the countdown is within one second of a full day, it calls newData to reload all
	 * pages.
	 */
	private class TomorrowRunnable implements Runnable {
		@Override
		public void run() {
			if (MSDate.tomorrowCountdown() >= DateUtils.DAY_IN_MILLIS - DateUtils.SECOND_IN_MILLIS) {
				newData();
			}
			if (integralOffset == OFFSET_TOMORROW) {
				title.setText(MSDate.tomorrowCountdownPretty());
			}
			countdownHandler.postDelayed(new TomorrowRunnable(), 1000);
		}
	}

	/**
	 * A new Handler on every resume, and the first tick runs at once so the title is current
	 * straight away.
	 */
	private void resumeCountdown() {
		countdownHandler = new Handler();
		if (integralOffset == OFFSET_TOMORROW) {
			title.setText(MSDate.tomorrowCountdownPretty());
		}
		countdownHandler.postDelayed(new TomorrowRunnable(), 0);
	}

	/**
	 * Requires a previous resumeCountdown, since it uses the handler that call created.
	 */
	private void pauseCountdown() {
		countdownHandler.removeCallbacksAndMessages(null);
		countdownHandler = null;
	}

	/**
	 * Every 50 ms offset moves halfway to snapTo until within 0.1, then lands on it exactly, e.g.
	 * 0.6 goes to 0.8, 0.9, 0.95, then 1; each step reschedules through the snap field.
	 */
	private class Snap extends Handler {
		@Override
		public void handleMessage(Message msg) {
			float halfWayHouse = (float)((snapTo() + offset)*0.5);
			if ( (Math.abs(snapTo() - offset) < 0.1 )) {
				offset = snapTo();
			} else {
				offset = halfWayHouse;
				snap.sendEmptyMessageDelayed(0, 50);
			}
			updateLayout();
		}
	}

	private class RefreshHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			updateLayoutNow();
		}
	}

	public Animation.AnimationListener animationOutListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
			TranslateAnimation animLoadUp 	= new TranslateAnimation(0.0f, 0.0f,-40.0f, 0.0f);
			animLoadUp.setDuration(2500); // milliseconds
			animLoadUp.setRepeatCount(Animation.INFINITE);
			animLoadUp.setRepeatMode(Animation.RESTART);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
		@Override
		public void onAnimationEnd(Animation animation) {
			// Once faded out, the splash is removed from layout and its drawable released.
			mSplashImage.setVisibility(View.GONE);
			mSplashImage.setImageDrawable(null);

		}
	};

	private ImageLoader mNewImageLoader;

	private boolean mAllIconsLoaded = false;

	/**
	 * The splash is skipped only when the skip flag is set and AppData already has data. Otherwise
	 * it shows, from Global.splashDrawable or the bundled resource if that throws, and either
	 * fades out at once if data exists or sits behind a non-cancelable loading dialog until
	 * newData calls this method again.
	 */
	public void maybeSplash() {
		synchronized(this) {
			Utils.DLog.i(TAG(), TAG()+"maybeSplash()? "+skipSplashNextTime);
			updateLayout();
			if (skipSplashNextTime && AppData.hasDataPartialOrFull()) {
				skipSplashNextTime = false;
				mSplashImage.setVisibility(View.INVISIBLE);
				mSplashImage.setImageDrawable(null);
			} else {

				mSplashImage.setVisibility(View.VISIBLE);
				Drawable splashDrawable;
				try {
					splashDrawable = Global.splashDrawable();
				} catch (Exception e) {splashDrawable = getResources().getDrawable(R.drawable.splash);}
				mSplashImage.setImageDrawable(splashDrawable);

				// A new animation instance each time so the fade can run again on later resumes.
				splashFadeOutAnim = AnimationUtils.loadAnimation(this, R.anim.slowfadeoutanimation);
				splashFadeOutAnim.setAnimationListener(animationOutListener);

				if (AppData.hasDataPartialOrFull()) {
					mSplashImage.startAnimation(splashFadeOutAnim);
					removeSplash();
				} else {
					if (mLoadingDialogue == null) {
						mLoadingDialogue = new ProgressDialog(this);
						mLoadingDialogue.setMessage(getString(R.string.LOADING));
						mLoadingDialogue.setCancelable(false);
					}

					mLoadingDialogue.show();
				}
			}
		}
	}

	/**
	 * Must only be called when data exists; it throws otherwise, then closes the loading dialog
	 * and fades the splash.
	 */
	private void removeSplash() {
		if (! AppData.hasDataPartialOrFull()) {
			throw new RuntimeException("removeSplash() called without valid data");
		}
		if (mLoadingDialogue != null)
			mLoadingDialogue.cancel();

		mSplashImage.startAnimation(splashFadeOutAnim);
	}

	/**
	 * Static entry point for code that has no reference to this screen; it does nothing if no
	 * instance is alive.
	 */
	public static void newData() {
		LandingActivity self = selfWeak.get();
		if (self != null) {
			self.iNewData();
		}
	}

	private void iNewData() {
		maybeSplash();
		updateContent();
		updateLayout();
	}

	public static void noConnection() {
		LandingActivity self = selfWeak.get();
		if (self != null) {
			self.iNoConnection();
		}
	}

	/**
	 * Only changes the dialog text; onResume resets the dialog title, and newData later removes
	 * the dialog once data arrives.
	 */
	public void iNoConnection() {
		Utils.DLog.e(TAG(), TAG()+"noConnection()");
		if (mLoadingDialogue != null){
			mLoadingDialogue.setMessage(getString(R.string.NO_CONNECTION_RETRYING_MESSAGE));
		}
	}

	private void loadIcons() {

		// A fresh loader on each call, so only the newest loader's listener is attached below.
		mNewImageLoader = new ImageLoader(this);

		{
			int i = 1;
			// Date -1 fills icons[1], the current date icons[2] and date 1 icons[3], matching the
			// slots updateLayoutNow positions for offsets 1, 0 and -1.
			for(int date : new int[]{
				Integer.parseInt(MSDate.FAMDateString(-1)),
				Integer.parseInt(MSDate.FAMDateString()),
				Integer.parseInt(MSDate.FAMDateString(1))} ) {
				Utils.DLog.e(TAG(), TAG()+" i:"+i+" date:"+date);
				String url = AppData.get(""+date,"appLargeIconURL");
				Utils.DLog.i(TAG(),TAG()+"Icon "+icons[i]+" offset"+i+" has date "+date+" url"+url);
				// A URL of "0" marks an icon as unavailable: no fetch is made and a fixed image is
				// shown.
				if (! url.equals("0")) {
					icons[i].setBackgroundResource(R.drawable.loading_animation_list);
					iconsAnimations[i] = (AnimationDrawable) icons[i].getBackground();
					// restart the loading animation
					iconsAnimations[i].setVisible(false, true);
					iconsAnimations[i].setVisible(true, true);
					iconsAnimations[i].start();
					mNewImageLoader.DisplayImage(url, "false", icons[i], false);
				} else {
					icons[i].setBackgroundDrawable(null);
					// The background was just cleared, so this entry becomes null and
					// removeLoadingAnimations will count this icon as not loaded.
					iconsAnimations[i] = (AnimationDrawable) icons[i].getBackground();
					icons[i].setImageResource(R.drawable.unavailable_icon);
				}
				i++;
			}
		}

		// The listener is attached only until removeLoadingAnimations has once found all three
		// icons loaded.
		if (!mAllIconsLoaded) {
			mNewImageLoader.setListener(new IAsyncFetchListener() {

				@Override
				public void onComplete(String item) {
					Log.i(TAG(), "DiscoverImageLoader Completed: " + item);

					removeLoadingAnimations();
				}

				@Override
				public void onError(Throwable error) {

				}
			});
		}
	}

	/**
	 * Stops the spinner of each icon that has an image, and leaves mAllIconsLoaded false if any
	 * icon lacks an image or an animation, so the listener stays attached for later completions.
	 */
	private void removeLoadingAnimations() {
		mAllIconsLoaded = true;
		for (int iIcon = 1; iIcon <= 3; iIcon++) {
			if (icons[iIcon].getDrawable() != null
				&& iconsAnimations[iIcon] != null) {
				iconsAnimations[iIcon].stop();
		} else {
				mAllIconsLoaded = false;
			}
		}
		if (mAllIconsLoaded) {
			mNewImageLoader.setListener(null);
		}
	}

	private void maybeShowTutorial() {
	}

	/**
	 * Inflates the previous-apps page once, wraps it in its controller and adds it to the root at
	 * full screen size; updateLayoutNow moves it into place afterwards.
	 */
	private void loadPreviousLayout() {
		/* If PreviousLayout is not initialized, then do so.
		 * Then, add PreviousLayout to the AbsoluteLayout and position it correctly
		 */
		if (previousLayout == null) {
			previousLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.landing_previous, null, true);
			previousAppsViewController = new PreviousAppsViewController(previousLayout);
			root.addView(previousLayout, new AbsoluteLayout.LayoutParams(
				(int)WIDTH,
				(int)HEIGHT,
				0,0
			));

			// Keep the splash image in front of previousLayout
			root.bringChildToFront(previousLayout);
			// Brought forward after the previous layout so the splash still covers everything
			// while it is showing.
			root.bringChildToFront(mSplashImage);
		}
	}

	/**
	 * Before 17:00 tomorrow's page is headed with the TONIGHT string, from 17:00 on with TOMORROW;
	 * any value outside the four pages, such as the initial Integer.MAX_VALUE, yields an empty
	 * headline.
	 */
	private static String headlineForOffset(int integralOffset) {
		String result;
		switch (integralOffset) {
			case OFFSET_TOMORROW:
				if ((new Date()).getHours() < 17) {
					result = MyApp.getContext().getString(R.string.TONIGHT);
				} else {
					result = MyApp.getContext().getString(R.string.TOMORROW);
				}
				break;
			case OFFSET_TODAY:
				result = MyApp.getContext().getString(R.string.TODAY);
				break;
			case OFFSET_YESTERDAY:
				result = MyApp.getContext().getString(R.string.YESTERDAY);
				break;
			case OFFSET_PREVIOUS:
				result = MyApp.getContext().getString(R.string.MORE_APPS);
				break;
			default:
				result = "";
		}
		return result;
	}
}

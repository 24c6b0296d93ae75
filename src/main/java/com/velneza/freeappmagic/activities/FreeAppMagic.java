/*
 * Shows the detail page of one featured app: title, developer, rating, HTML description and
 * review, icon and a column of screenshots, with buttons to open the app's store page or to share
 * it. The intent extras presentNumber and dateString pick the app, and every field is read through
 * get, which asks AppData by date string or, when the date string is empty, by present number.
 * onCreate only binds views and listeners. onResume refreshes AppData and calls populate, which
 * fills the views and ends in displayImages, so the page is rebuilt on each return. Tapping a
 * screenshot opens FullScreenViewPagerImage, guarded by mOpeningWindow until the next onResume.
 */
package com.velneza.freeappmagic.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.velneza.common.appdata.AppData;
import com.velneza.common.lazyloadcache.ImageLoader;
import com.velneza.common.tools.Utils;
import com.velneza.freeappmagic.Global;
import com.velneza.freeappmagic.MyApp;
import com.velneza.freeappmagic.R;

import java.util.Arrays;

public class FreeAppMagic extends RootActivity implements View.OnClickListener {

	private static final String TAG = "FreeAppMagic";
	private TextView mAppTitle, mAppDeveloper;
	private RelativeLayout mShareRL;
	private RatingBar mRatingBar;
	private TextView mRatingNum;
	private ImageView mLogo;
	private WebView descWebView;
	private WebView reviewWebView;
	private RelativeLayout mScrollChildLayout;
	private String mDateString;
	private LinearLayout mDownloadLinearLayout;
	private TextView mAboutTextView;
	private TextView mReviewTextView;
	/**
	 * Zero means no present number was passed; a nonzero value comes from the presentNumber extra.
	 */
	private int mPresentNumber = 0;
	private ImageLoader mNewImageLoader;
	/**
	 * AppData key for the screenshots: either the date string, or "bonus" followed by the present
	 * number. It is also sent to the full-screen viewer.
	 */
	private String mScreenShotsDateString;

	private boolean mOpeningWindow = false;// must be here or there are multiple open
									// windows

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Global.register(this);
		/* check if we call from deal */
		final String wrappedPresentNumber = getIntent().getStringExtra("presentNumber");
		Utils.DLog.e(TAG(), TAG() + " wrappedPresentNumber:" + wrappedPresentNumber);
		if (wrappedPresentNumber != null) {
			// The number arrives as a string extra; Integer.parseInt throws on non-numeric text.
			mPresentNumber = Integer.parseInt(wrappedPresentNumber);
		}
		mDateString = getIntent().getStringExtra("dateString");

		assert (mPresentNumber != 0) ^ (mDateString.equals(""));
		// Reports the page view with both keys, under the APPVIEW mode; the download button later
		// reports under APPSTOREVIEW.
		Global.registerView(Global.REGISTERVIEWMODE.APPVIEW, mDateString, mPresentNumber);

		// requestWindowFeature must run before setContentView, or the platform throws once content
		// has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_layout);

		/* Create an Image Loader object for faster access to images */
		mNewImageLoader = new ImageLoader(this);

		// Getting screen resolution
		final Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		final int width = d.getWidth();
		final int height = d.getHeight();
		Log.i(TAG, "Screen resolution: " + width + " x " + height);
		Log.i(TAG, "Density: " + Global.getDensity(this));

		mAppTitle = (TextView) findViewById(R.id.appTitle);
		mAppDeveloper = (TextView) findViewById(R.id.appDeveloper);
		mShareRL = (RelativeLayout) findViewById(R.id.shareBtnHolder);
		mRatingNum = (TextView) findViewById(R.id.ratingNum);
		mRatingBar = (RatingBar) findViewById(R.id.rating);
		mLogo = (ImageView) findViewById(R.id.logo);
		descWebView = (WebView) findViewById(R.id.descriptionWebView);
		reviewWebView = (WebView) findViewById(R.id.reviewWebView);
		mScrollChildLayout = (RelativeLayout) findViewById(R.id.scrollviewChild);
		mDownloadLinearLayout = (LinearLayout) findViewById(R.id.downloadLL);
		mAboutTextView = (TextView) findViewById(R.id.about);
		mReviewTextView = (TextView) findViewById(R.id.review);

		// The font is loaded from the app assets on each create and applied only to the about and
		// review labels.
		final Typeface tf = Typeface.createFromAsset(getAssets(), "SourceSansPro-Semibold.otf");
		mAboutTextView.setTypeface(tf);
		mReviewTextView.setTypeface(tf);

		// Views are filled later, by populate from onResume, so the data is read fresh each time
		// the page returns to the foreground.
		setTouchListeners();
	}

	private void setTouchListeners() {
		mDownloadLinearLayout.setOnClickListener(this);
		// set share button on click listener
		mShareRL.setOnClickListener(this);
	}

	/**
	 * It sets screen shots. Also there used Tag in ImageView. In Tag we save
	 * screen shot Url and orientation. After user clicks one of screen shots
	 * his own parameters are running FullScreenViewPagerImage intent. After
	 * intent is run, i put into it extra parameters-Url String and Dateformat
	 */
	@SuppressWarnings("deprecation")
	private void displayImages() {
		Utils.DLog.e(TAG(), TAG() + "displayImages");
		// load logo
		mLogo.setVisibility(View.VISIBLE);
		// The tag keeps the large icon URL while the small icon is the one displayed.
		mLogo.setTag(get("appLargeIconURL"));
		mNewImageLoader.DisplayImage(get("appIconURL"), "false", mLogo, false);

		String[] urlStrings;
		boolean[] orientations;

		/* choose appropriate apps to display dependent on display type */
		mScreenShotsDateString = "";
		// Example: presentNumber 3 with an empty date string gives the key bonus3; any non-empty
		// date string is used as is.
		if ((mPresentNumber != 0) && (mDateString.equals(""))) {// show bonus
																// applications
																// from
																// presentNumber
			mScreenShotsDateString = "bonus" + mPresentNumber;
		} else {// show free apps from dateString
			mScreenShotsDateString = mDateString;
		}

		/*
		 * Depending if we display bonus or free application, we will find
		 * appDate of this application
		 */
		urlStrings = AppData.getScreenshotUrlStrings(mScreenShotsDateString);
		orientations = AppData.getScreenshotOrientations(mScreenShotsDateString);

		// orientations is read at the same index as urlStrings, so it must be at least as long as
		// urlStrings.
		final int count = urlStrings.length;
		Utils.DLog.i(TAG(), TAG() + "urlStrings:" + Arrays.toString(urlStrings));
		Utils.DLog.i(TAG(), TAG() + "orientations:" + Arrays.toString(orientations));
		Utils.DLog.i(TAG(), TAG() + "count:" + count);

		Utils.DLog.e(TAG(), TAG() + "displayImages still working ...");

		// Drop the screenshots of an earlier populate: onResume runs it on every return.
		for (int i = mScrollChildLayout.getChildCount() - 1; i >= 0; i--)
			if (mScrollChildLayout.getChildAt(i) instanceof ImageView)
				mScrollChildLayout.removeViewAt(i);
		final ImageView ivArray[] = new ImageView[count];
		for (int i = 0; i < count; i++) {
			// view screenshot settings
			ivArray[i] = new ImageView(this);
			// IDs start at 12345 so each view can be found by the next one. The first image sits
			// below the review web view, and image i sits below ID 12344 + i, the previous image;
			// for i = 2 that is 12346, the ID of image 1.
			ivArray[i].setId(12345 + i);
			ivArray[i].setAdjustViewBounds(true);
			ivArray[i].setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			// The tag packs URL and orientation, for example a.png-landscapeParameter/true;
			// fetchURL later cuts at the marker to recover a.png.
			ivArray[i].setTag(urlStrings[i] + "-landscapeParameter/" + orientations[i]);
			ivArray[i].setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					// The flag stops a second tap from starting another viewer before the first
					// one opens; onResume clears it when the user comes back.
					if (mOpeningWindow == false) {
						mOpeningWindow = true;
						FlurryAgent.logEvent("Fullscreen_Screenshot_Opened");
						MyApp.LogEvent("Fullscreen_Screenshot_Opened");
						final Intent intent = new Intent(v.getContext(), FullScreenViewPagerImage.class);
						final String imageURL = fetchURL((String) v.getTag());
						intent.putExtra("imagePath", imageURL);
						// The viewer gets the same key used to load these screenshots, so it shows
						// the same set.
						intent.putExtra("dateString", mScreenShotsDateString);
						startActivity(intent);
					}
				}
			});
			final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			if (i == 0) {
				lp.addRule(RelativeLayout.BELOW, (R.id.reviewWebView));
				lp.setMargins(0, 0, 0, 0);
			} else {
				lp.addRule(RelativeLayout.BELOW, 12344 + i);
				// Every image after the first gets a 25 pixel gap above it.
				lp.setMargins(0, 25, 0, 0);
			}
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);

			mScrollChildLayout.addView(ivArray[i], lp);
			ivArray[i].setVisibility(ImageView.VISIBLE);
			mNewImageLoader.DisplayImage(urlStrings[i], "false", ivArray[i], false);
		}

		Utils.DLog.e(TAG(), TAG() + "displayImages finished");
	}

	/**
	 * Returns the part of a screenshot tag before the -landscapeParameter/ marker. Every tag built
	 * in displayImages contains the marker, so indexOf does not return -1 for the views that call
	 * this.
	 */
	private String fetchURL(final String tagValue) {
		final int position = tagValue.indexOf("-landscapeParameter/");
		return tagValue.substring(0, position);
	}

	@Override
	public void onClick(final View v) {
		// Views are told apart by identity, because this activity is the shared listener for both
		// the download area and the share area.
		if (v == mDownloadLinearLayout) {// button download
			FlurryAgent.logEvent("Download_Button_Clicked");
			MyApp.LogEvent("Download_Button_Clicked");
			if (Utils.isOnline(this)) {// we will open advert link on phone - so
										// long as we are connected to internet
										// it's OK
				Global.registerView(Global.REGISTERVIEWMODE.APPSTOREVIEW, mDateString, mPresentNumber);

				// A null link means nothing is opened and no message is shown.
				String url = get("appLink");
				if (url != null) {
					if (url.startsWith("market://")) {
						url = url.replace("market://", "https://play.google.com/store/apps/");
					}
					final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					// With this flag the opened page is cleared from the task when the task is
					// reset, so relaunching from the launcher returns to the app rather than to
					// the store page.
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					startActivity(i);
				}

			} else {
				Log.i(TAG, "We are not online");
				Toast.makeText(this, R.string.NO_CONNECTION_THIRD_PARTY, Toast.LENGTH_LONG).show();
			}

		} else if (v == mShareRL) {
			FlurryAgent.logEvent("Share_Featured_App_Button_Clicked");
			MyApp.LogEvent("Share_Featured_App_Button_Clicked");
			/* share button click event */
			/* check for connection to internet */
			if (Utils.isOnline(this)) {

				final Intent intent = new Intent(this, FilteredShare.class);

				final String subject = (String) getResources().getText(R.string.EMAIL_SUBJECT);
				String message = "";// start from empty

				// The blank lines are added before formatting and pass through String.format
				// unchanged. The second format argument, Android, fills a second placeholder only
				// if the resource text has one.
				message += (String) getResources().getText(R.string.FACEBOOK_FEED_MESSAGE_APP_PAGE_FREE) + "\n\n";

				// We will create substitute message = MESSAGE itself with
				// appTitle instead of %1$s
				message = String.format(message, get("appTitle"), "Android");
				// The app name and the fixed link are appended after formatting, so any percent
				// sign in them is not read as a format code.
				message += (getString(R.string.FULL_APP_NAME)) + " - http://bit.ly/FreeAppMagic2013Android" + "\n\n";

				// The store address is built from appId, separately from the appLink used by the
				// download button.
				final String marketURL = get("appTitle") + " - https://play.google.com/store/apps/details?id=" + get("appId");

				intent.putExtra("subject", subject);
				intent.putExtra("message", message);
				intent.putExtra("marketURL", marketURL);
				startActivity(intent);

			} else {// no internet
				Toast.makeText(this, R.string.CONNECTION_REQUIRED_MESSAGE, Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.i(TAG, "onPause called");

	}

	/**
	 * An empty date string selects the lookup by present number; any other value looks up by date
	 * string, even when a present number is also set.
	 */
	private String get(final String key) {
		Utils.DLog.e(TAG(), TAG() + "get(" + key + "). mPresentNumber=" + mPresentNumber + " mDateString=" + mDateString);
		return (mDateString.equals("")) ? AppData.get(mPresentNumber, key) : AppData.get(mDateString, key);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// AppData is refreshed before populate so the views show current values each time the page
		// comes back.
		AppData.update();
		populate();
		Log.i(TAG, "onResume called");
		// Reset last, after populate, so a screenshot tap works again after returning from the
		// viewer.
		mOpeningWindow = false;

	}

	@SuppressWarnings("deprecation")
	private void populate() {
		mAppTitle.setText(get("appTitle"));
		mAboutTextView.setText(getString(R.string.ABOUT_DEAL_APP));

		mAppDeveloper.setText(get("appDev"));
		// appUserRating must parse as a float; Float.parseFloat throws on null or non-numeric
		// text.
		mRatingBar.setRating(Float.parseFloat(get("appUserRating")));

		String ratingNumStr = get("appRatingCount");
		// Counts above 99999 are capped for display: 123456 shows as (100000+), while 5000 shows
		// as (5000). A non-numeric count makes parseInt throw.
		if (Integer.parseInt(ratingNumStr) > 99999) {
			ratingNumStr = "100000+";
		}

		mRatingNum.setText("(" + ratingNumStr + ")");

		descWebView.setVerticalScrollBarEnabled(false);

		final String descriptionHTMLString = "<html>\n <head>"
				+ "<link href=\"styles.css\" rel=\"stylesheet\" type=\"text/css\"/></head>\n "
				+ "<body style=\"text-align:justify;margin:0;padding:0;-webkit-user-select:none;-webkit-touch-callout:none;\">"
				+ "<span class=\"phon\">\n" + get("appDesc") + "</span></body>\n</html>";

		// The asset base URL lets the relative styles.css link resolve to the app's bundled
		// assets.
		descWebView.loadDataWithBaseURL("file:///android_asset/", descriptionHTMLString, "text/html", "utf-8", null);

		descWebView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(final View v) {
				// consume event to stop copy pasting
				return true;
			}
		});

		// Redraws the view once the page has loaded. A new client is set on every populate and
		// replaces the previous one.
		descWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(final WebView view, final String url) {
				super.onPageFinished(view, url);
				descWebView.invalidate();
			}
		});

		reviewWebView.setVerticalScrollBarEnabled(false);
		final String reviewHTMLString = "<html>\n <head>"
				+ "<link href=\"styles.css\" rel=\"stylesheet\" type=\"text/css\"/></head>\n "
				+ "<body style=\"text-align:justify;margin:0;padding:0;-webkit-user-select:none;-webkit-touch-callout:none;\">"
				+ "<span class=\"phon\">\n" + get("appWhyWeLikeIt") + "</span></body>\n</html>";
		reviewWebView.loadDataWithBaseURL("file:///android_asset/", reviewHTMLString, "text/html", "utf-8", null);

		reviewWebView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(final View v) {
				// consume event to stop copy pasting
				return true;
			}
		});

		reviewWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(final WebView view, final String url) {
				super.onPageFinished(view, url);
				reviewWebView.invalidate();
			}
		});

		displayImages();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.i(TAG, "onStart called");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.i(TAG, "onStop called");
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Cleanup
	 */
	@Override
	public void onDestroy() {
		// Unregistered before super.onDestroy, pairing with the register call at the start of
		// onCreate.
		Global.unregister(this);
		super.onDestroy();
	}

	@Override
	public final String TAG() {
		return TAG;
	}
}

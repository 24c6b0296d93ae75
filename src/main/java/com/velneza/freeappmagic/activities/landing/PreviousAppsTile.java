/*
 * A tile that shows one app's icon and title, sized from the device screen and placed absolutely
 * inside itself. The constructor inflates the tile layout and fixes WIDTH to the screen width and
 * HEIGHT to the screen height minus the landing headline, the status bar and 40 px. onLayout then
 * makes the tile half that width and places the icon and title centred within it. setToBonus or
 * setToOffset loads the title, icon URL and store link from AppData, keyed either by bonus number
 * or by a date string. onClick opens the stored link when a network is connected and otherwise
 * shows a toast.
 */
package com.velneza.freeappmagic.activities.landing;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.velneza.common.appdata.AppData;
import com.velneza.common.lazyloadcache.ImageLoader;
import com.velneza.common.tools.Utils;
import com.velneza.freeappmagic.Global;
import com.velneza.freeappmagic.MSDate;
import com.velneza.freeappmagic.MyApp;
import com.velneza.freeappmagic.R;

import java.util.HashMap;
import java.util.Map;

public final class PreviousAppsTile extends AbsoluteLayout {

	float WIDTH;
	float HEIGHT;

	private ImageLoader mNewImageLoader;
	private int mBonusNumber;
	private String mStoreLink;
	private Context mContext;
	private String mDateString;

	private TextView title;
	private ImageView icon;

	public PreviousAppsTile(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		AbsoluteLayout.inflate(context, R.layout.landing_previous_tile, this);

		WIDTH = Global.deviceDimensions().x;
		HEIGHT = Global.deviceDimensions().y
				- (LandingActivity.headlineHeight() + Global
						.statusBarHeight() + 40.0f);

		title = (TextView) findViewById(R.id.title);
		icon = (ImageView) findViewById(R.id.icon);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		// These heights use the same proportions used below to place the icon (aspect 1.0) and the
		// title (aspect 0.2), so the gap arithmetic matches their real sizes.
		double iconHeight = makeParamsForWidthAndHeightProportions(0.3255,
				0.1922, 1.0)[1];
		double starsHeight = makeParamsForWidthAndHeightProportions(0.49, 1.0,
				0.2)[1];
		double heightUsedByIconAndStars = iconHeight + starsHeight;
		// Gaps get what is left of one third of HEIGHT after the icon and title. A third of that
		// sits above the icon and another third between the icon and the title.
		double heightUsedByGaps = HEIGHT / 3.0f - heightUsedByIconAndStars;

		// Each tile takes half the usable width, which matches the two columns the view controller
		// assumes when it maps taps.
		setLayoutParams(new LinearLayout.LayoutParams((int) (WIDTH / 2.0f),
				(int) HEIGHT));

		icon.setLayoutParams(makeAbsoluteParamsForWidthAndHeightProportions(
				0.3255, 0.1922, 1.0, (int) (WIDTH / 2.0f),
				(int) heightUsedByGaps / 3));

		title.setLayoutParams(makeAbsoluteParamsForWidthAndHeightProportions(
				0.49, 1.0, 0.20, (int) (WIDTH / 2.0f),
				(int) ((2.0 * heightUsedByGaps / 3.0) + iconHeight)));

		super.onLayout(changed, l, t, r, b);
	}

	/**
	 * Centres the box horizontally as x = (parentWidth - width) / 2. For example, a 192-px icon in
	 * a 360-px tile sits at x = 84.
	 */
	private AbsoluteLayout.LayoutParams makeAbsoluteParamsForWidthAndHeightProportions(
			double widthProportion, double heightProportion,
			double aspectRatio, double parentWidth, int y) {

		int[] widthAndHeight = makeParamsForWidthAndHeightProportions(
				widthProportion, heightProportion, aspectRatio);
		AbsoluteLayout.LayoutParams retval = new AbsoluteLayout.LayoutParams(
				widthAndHeight[0], widthAndHeight[1],
				(int) ((parentWidth - widthAndHeight[0]) / 2.0), y);
		return retval;
	}

	private LinearLayout.LayoutParams makeLinearParamsForWidthAndHeightProportions(
			double widthProportion, double heightProportion, double aspectRatio) {

		int[] widthAndHeight = makeParamsForWidthAndHeightProportions(
				widthProportion, heightProportion, aspectRatio);
		LinearLayout.LayoutParams retval = new LinearLayout.LayoutParams(
				widthAndHeight[0], widthAndHeight[1]);
		return retval;
	}

	/**
	 * Fits a box of the given aspect ratio (height / width) inside a share of WIDTH and HEIGHT.
	 * Width is the smaller of WIDTH*widthProportion and the width that HEIGHT*heightProportion
	 * allows, and height follows from that width. Example: WIDTH 720, HEIGHT 1000, proportions
	 * 0.3255 and 0.1922, ratio 1.0 gives min(234.36, 192.2) = 192.2, so the icon is 192x192.
	 */
	private int[] makeParamsForWidthAndHeightProportions(
			double widthProportion, double heightProportion, double aspectRatio) {

		double returnedWidth = WIDTH * widthProportion;
		double widthForHeight = (HEIGHT * heightProportion)
				/ aspectRatio;
		returnedWidth = Math.min(returnedWidth, widthForHeight);

		double returnedHeight = returnedWidth * aspectRatio;
		int[] result = { (int) returnedWidth, (int) returnedHeight };
		return result;
	}

	/**
	 * Bonus tiles clear mDateString and key AppData by the bonus number.
	 */
	public void setToBonus(int present) {
		mDateString = "";
		mBonusNumber = present;
		mStoreLink = AppData.get(present, "appLink");
		setTitle(AppData.get(present, "appTitle"));
		setIcon(AppData.get(present, "appIconURL"));
	}

	/**
	 * Dated tiles key AppData by the date string for the given day offset. mBonusNumber is zeroed
	 * and appears only in the click log.
	 */
	public void setToOffset(int offset) {
		mDateString = MSDate.FAMDateString(offset);
		mBonusNumber = 0;
		mStoreLink = AppData.get(MSDate.FAMDateString(offset), "appLink");
		setTitle(AppData.get(MSDate.FAMDateString(offset), "appTitle"));
		setIcon(AppData.get(MSDate.FAMDateString(offset), "appIconURL"));
	}

	public String title() {
		return "" + title.getText();
	}

	private void setTitle(String titleString) {
		title.setText(titleString);
	}

	private void setIcon(Drawable iconDrawable) {
		icon.setImageDrawable(iconDrawable);
	}

	private void setIcon(int resID) {
		icon.setImageResource(resID);
	}

	/**
	 * The loader is created on first use and then reused. It is built with the application
	 * context, not the tile's context.
	 */
	private void setIcon(String iconString) {

		if (mNewImageLoader == null) {
			mNewImageLoader = new ImageLoader(MyApp.getContext());
		}

		mNewImageLoader.DisplayImage(iconString, "false", icon, false);
	}

	public void onClick() {
		// Flurry
		Map<String, String> eventData = new HashMap<String, String>();
		eventData.put("App", "More Apps");
		FlurryAgent.logEvent("App_Screen_Opened", eventData);
		MyApp.LogEvent("App_Screen_Opened");
		// End Flurry

		Utils.DLog.e("PreviousAppsTile", "PreviousAppsTile presentNumber:"
				+ mBonusNumber + " dateString:" + mDateString);

		// An active network must be both available and connected. When there is none,
		// getActiveNetworkInfo gives null and the toast branch runs.
		boolean isNetworkAvailable = false;
		ConnectivityManager connectivityMngr = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connectivityMngr.getActiveNetworkInfo() != null
				&& connectivityMngr.getActiveNetworkInfo().isAvailable()
				&& connectivityMngr.getActiveNetworkInfo().isConnected()) {
			isNetworkAvailable = true;
		}
		if (isNetworkAvailable) {
			// A null link does nothing here and shows no toast.
			if (mStoreLink != null) {
				if (mStoreLink.startsWith("market://")) {
					mStoreLink = mStoreLink.replace("market://",
							"https://play.google.com/store/apps/");
				}

				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(mStoreLink));
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

				mContext.startActivity(intent);
			}
		} else {
			Log.i("Global", "We are not online");
			Toast.makeText(mContext, R.string.NO_CONNECTION_THIRD_PARTY,
					Toast.LENGTH_LONG).show();
		}

	}
}

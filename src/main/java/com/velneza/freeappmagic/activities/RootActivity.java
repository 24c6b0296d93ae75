/*
 * Base activity for the app's screens: it registers each one with Global while it exists and
 * reports its lifecycle to Flurry, labelled by the subclass's TAG(). onResume stamps mTimeLoaded
 * and sets the active flags, and onPause clears them. makeFlurrySuffix measures elapsed time
 * against that stamp, so the pause event reports how long the page stayed resumed. The shared
 * options menu is inflated into the static INFOBUTTON, which onOptionsItemSelected compares by
 * reference to open the Info screen.
 */
package com.velneza.freeappmagic.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.flurry.android.FlurryAgent;
import com.velneza.common.discover.DiscoverApps;
import com.velneza.freeappmagic.Global;
import com.velneza.freeappmagic.MyApp;
import com.velneza.freeappmagic.R;
import com.velneza.freeappmagic.activities.landing.LandingActivity;

public abstract class RootActivity extends Activity {

	private boolean mIsActive;
	private long mTimeLoaded;

	protected boolean mResumed;

	/**
	 * Static, so it holds the item from whichever activity most recently built its menu; selection
	 * only matches that exact instance.
	 */
	public static MenuItem INFOBUTTON;

	public final boolean isMainScreen = false;

	public abstract String TAG();

	@Override
	protected void onStart() {
		Global.register(this);

		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

		FlurryAgent.onEvent("Loading page " + TAG());
		FlurryAgent.onPageView();

		super.onStart();
	}

	@Override
	protected void onStop() {
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	@Override
	protected void onPause() {

		mIsActive = false;

		// Elapsed time runs from the mTimeLoaded stamp set in onResume, so a page resumed 4500 ms
		// earlier reports "Tag (4500)".
		FlurryAgent.onEvent("Pausing page " + makeFlurrySuffix());
		mResumed = false;
		super.onPause();
		System.gc();
	}

	@Override
	protected void onResume() {
		mIsActive = true;
		mTimeLoaded = System.currentTimeMillis();

		FlurryAgent.onEvent("Resuming page " + TAG());
		mResumed = true;
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		Global.unregister(this);
		super.onDestroy();
		System.gc();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean retval = false;

		if (menuItem == INFOBUTTON) {
			FlurryAgent.logEvent("Info_Screen_Opened");
			MyApp.LogEvent("Info_Screen_Opened");

			startActivity(new Intent(this, Info.class));

			retval = true;
		} else
			retval = super.onOptionsItemSelected(menuItem);

		return retval;
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.globalmenu, menu);

		INFOBUTTON = menu.findItem(R.id.info);

		return true;
	}

	@Override
	public final boolean onPrepareOptionsMenu(Menu menu) {

		startActivity(new Intent(this, Info.class));
		LandingActivity.vSkipSplashNextTime();

		return false;
	}

	public boolean isActive() {
		return mIsActive;
	}

	/**
	 * Builds the page tag with the time since the page was resumed, for
	 * Flurry reporting.
	 * 
	 * @return String containing page TAG and elapsed time in milliseconds.
	 */
	public final String makeFlurrySuffix() {
		String retval = "";

		retval += TAG() + " (" + (System.currentTimeMillis() - mTimeLoaded)
				+ ")";

		return retval;
	}

	/**
	 * Search opens the app-discovery screen. Back marks the splash to be skipped next launch and
	 * finishes this activity instead of using the default back handling. Any other key returns
	 * false, so it is not consumed.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;

		if (keyCode == KeyEvent.KEYCODE_SEARCH)
			startActivity(new Intent(this, DiscoverApps.class));
		else if (keyCode == KeyEvent.KEYCODE_BACK) {
			LandingActivity.vSkipSplashNextTime();
			finish();
		} else
			result = false;

		return result;
	}
}

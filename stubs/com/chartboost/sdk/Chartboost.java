package com.chartboost.sdk;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Chartboost ad SDK (ads are not rebuilt): it never shows an ad, so back is never
 * taken by it.
 */
public final class Chartboost {
	private static final String TAG = "Chartboost";
	private static final Chartboost shared = new Chartboost();

	public static Chartboost sharedChartboost() {
		return shared;
	}

	public void onCreate(Activity activity, String appId, String appSignature, Object delegate) {
		Log.d(TAG, "onCreate " + activity);
	}

	public void startSession() {
		Log.d(TAG, "startSession");
	}

	public void onStart(Activity activity) {
		Log.d(TAG, "onStart " + activity);
	}

	public void onStop(Activity activity) {
		Log.d(TAG, "onStop " + activity);
	}

	/** False: no ad is showing, so the activity handles back itself. */
	public boolean onBackPressed() {
		return false;
	}
}

package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Flurry analytics SDK (not rebuilt): it only writes the app's events to the log.
 */
public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	public static void onStartSession(Context context, String apiKey) {
		Log.d(TAG, "session start " + context);
	}

	public static void onEndSession(Context context) {
		Log.d(TAG, "session end " + context);
	}

	public static void onEvent(String event) {
		Log.d(TAG, "event " + event);
	}

	public static void onPageView() {
		Log.d(TAG, "page view");
	}

	public static void logEvent(String event) {
		Log.d(TAG, "event " + event);
	}

	public static void logEvent(String event, Map<String, String> parameters) {
		Log.d(TAG, "event " + event + " " + parameters);
	}

	public static void onError(String errorId, String message, String errorClass) {
		Log.d(TAG, "error " + errorId + " " + errorClass);
	}
}

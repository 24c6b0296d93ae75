package com.crittercism.app;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Crittercism crash-reporting SDK (not rebuilt): initialising it only logs.
 */
public final class Crittercism {
	public static void initialize(Context context, String appId) {
		Log.d("Crittercism", "initialize");
	}
}

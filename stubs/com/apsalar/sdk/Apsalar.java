package com.apsalar.sdk;

import android.util.Log;

/**
 * Stand-in for the Apsalar analytics SDK (not rebuilt): events only go to the log.
 */
public final class Apsalar {
	public static void event(String name, Object attributes) {
		Log.d("Apsalar", "event " + name);
	}
}

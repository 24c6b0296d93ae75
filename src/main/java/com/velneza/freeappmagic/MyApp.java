package com.velneza.freeappmagic;

import android.app.Application;
import android.content.Context;

import com.velneza.common.tools.Utils.DLog;

/**
 * The app's Application. It keeps the application context for code that has none of its own.
 */
public class MyApp extends Application {

	private static final String TAG = "MyApp";

	private static Context sContext;

	@Override
	public void onCreate() {
		super.onCreate();
		sContext = getApplicationContext();
	}

	/** The application context, set in onCreate. */
	public static Context getContext() {
		return sContext;
	}

	/** Records an analytics event; the second event log beside Flurry. */
	public static void LogEvent(String event) {
		DLog.i(TAG, "Event: " + event);
	}
}

package com.velneza.freeappmagic;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.velneza.common.tools.Utils.DLog;
import com.velneza.freeappmagic.activities.landing.LandingActivity;

import java.util.ArrayList;

/**
 * App-wide helpers: the list of live screens, view statistics, device values and push setup.
 */
public class Global {

	private static final String TAG = "Global";

	/** The statistics store RegisterAppOpenStatistics reads. */
	private static final String STATS = "activityStats";

	/** The C2DM sender account the push messages come from. */
	public static final String C2DM_SENDER = "YOUR_C2DM_SENDER_ID";

	private static final ArrayList<Activity> sActivities = new ArrayList<Activity>();

	/**
	 * Adds a live screen. Registering it again (onCreate and then onStart) changes nothing; only
	 * the first registration counts an open under "<class name>count".
	 */
	public static void register(Activity activity) {
		synchronized (sActivities) {
			if (sActivities.contains(activity))
				return;
			sActivities.add(activity);
		}
		increment(activity, activity.getClass().getName() + "count");
	}

	public static void unregister(Activity activity) {
		synchronized (sActivities) {
			sActivities.remove(activity);
		}
	}

	/**
	 * Finishes every registered screen but the landing screen. The caller, when given, is one of
	 * them unless it is the landing screen.
	 */
	public static void popToRoot(Activity caller) {
		ArrayList<Activity> live;
		synchronized (sActivities) {
			live = new ArrayList<Activity>(sActivities);
		}
		if (caller != null && !live.contains(caller))
			live.add(caller);
		for (Activity a : live) {
			if (!(a instanceof LandingActivity)) {
				DLog.i(TAG, "popToRoot finishing " + a);
				a.finish();
			}
		}
	}

	public enum REGISTERVIEWMODE {
		APPVIEW, APPSTOREVIEW
	}

	/**
	 * Counts a view of an app page (APPVIEW) or of its store page (APPSTOREVIEW), under
	 * "APPVIEW[20240705]" for a dated app or "APPVIEW[bonus2]" when dateString is empty.
	 */
	public static void registerView(REGISTERVIEWMODE mode, String dateString, int presentNumber) {
		String key;
		if (dateString == null || dateString.equals(""))
			key = mode + "[bonus" + presentNumber + "]";
		else
			key = mode + "[" + dateString + "]";
		increment(MyApp.getContext(), key);
	}

	public static void registerView(REGISTERVIEWMODE mode, String dateString) {
		registerView(mode, dateString, 0);
	}

	private static void increment(Context context, String key) {
		SharedPreferences prefs = context.getSharedPreferences(STATS, Context.MODE_PRIVATE);
		prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).commit();
		DLog.v(TAG, "counted " + key);
	}

	//*****************************************************************************
	// device values

	/** displayMetrics.density as text, for example "1.5". */
	public static String getDensity(Context context) {
		return String.valueOf(context.getResources().getDisplayMetrics().density);
	}

	/** The screen size class: small, normal, large or xlarge ("undefined" if unknown). */
	public static String deviceSize(Context context) {
		switch (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) {
			case Configuration.SCREENLAYOUT_SIZE_SMALL:
				return "small";
			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
				return "normal";
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
				return "large";
			case Configuration.SCREENLAYOUT_SIZE_XLARGE:
				return "xlarge";
			default:
				return "undefined";
		}
	}

	/** The package's versionName, "" when it cannot be read. */
	public static String getVersion(Context context) {
		try {
			String version = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionName;
			return version == null ? "" : version;
		} catch (Exception e) {
			DLog.w(TAG, "getVersion: " + e);
			return "";
		}
	}

	/** Screen size in pixels. */
	public static Point deviceDimensions(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return new Point(dm.widthPixels, dm.heightPixels);
	}

	public static Point deviceDimensions() {
		return deviceDimensions(MyApp.getContext());
	}

	/** Status bar height in pixels: the system's value, or 25dp when it has none. */
	public static int statusBarHeight() {
		Resources res = MyApp.getContext().getResources();
		int id = res.getIdentifier("status_bar_height", "dimen", "android");
		if (id > 0)
			return res.getDimensionPixelSize(id);
		return (int) (25 * res.getDisplayMetrics().density + 0.5f);
	}

	//*****************************************************************************
	// notifications and push

	public static void deleteNotifications(Context context) {
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
	}

	/**
	 * Asks the C2DM service for a registration id, until C2DMBroadcastReceiver has uploaded one
	 * and set hasRegisteredAPN.
	 */
	public static void registerForPushIfNeeded(Context context) {
		if (PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean("hasRegisteredAPN", false))
			return;
		try {
			Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
			intent.setPackage("com.google.android.gsf");
			intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
			intent.putExtra("sender", C2DM_SENDER);
			context.startService(intent);
		} catch (Exception e) {
			DLog.w(TAG, "C2DM registration not started: " + e);
		}
	}

	//*****************************************************************************
	// resources and settings

	public static Drawable splashDrawable() {
		return MyApp.getContext().getResources().getDrawable(R.drawable.splash);
	}

	/** Hour of the day (local time) of the daily reminder. */
	public static int notificationHour() {
		return 9;
	}
}

package com.velneza.common.feedback;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.flurry.android.FlurryAgent;
import com.velneza.freeappmagic.Global;
import com.velneza.freeappmagic.MSDate;

import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;

public class RegisterAppOpenStatistics 
{
	/**
	 * All the views in your activity that we should keep track of.
	 */
	public static String[] loggedActivities = 
	{
		"com.velneza.freeappmagic.activities.About",
		"com.velneza.freeappmagic.activities.FilteredShare",
		"com.velneza.freeappmagic.activities.Info",
		"com.velneza.freeappmagic.activities.MVRate",
		"com.velneza.freeappmagic.activities.MVShare",
		"com.velneza.freeappmagic.activities.MVLike",
		"com.velneza.freeappmagic.activities.FreeAppMagic",
		"com.velneza.freeappmagic.activities.FullScreenViewPagerImage",
		"com.velneza.common.discover.DiscoverApps",
		"com.velneza.common.FacebookConnect",
		 
	};
	
	/**
	 * A unique name for every event you want to keep track user actions on. The user actions are logged by calling
	 * RegisterAppOpenStatistics.userHasDone(context, <one of the events below>);
	 * 
	 */
	public static String[] recordedActions = 
	{
		"MVLike-Facebook",
		"MVLike-Twitter",
		"MVShare-Facebook",
		"MVShare-Unknown",
		"MVShare-Email",
		"MVShare-Twitter",
		"MVRate",
	};
	
	/**
	 * @param context The android context we're calling in
	 * @return A dictionary of information that will be sent to the server
	 */
	public static HashMap<String,String> statistics(Context context)
	{
		HashMap<String,String> stats = new HashMap<String,String>();
		for (String activityName: loggedActivities)
		{
			
			SharedPreferences prefs = context.getSharedPreferences("activityStats", Context.MODE_PRIVATE);
			int viewCount = prefs.getInt(activityName + "count", 0);
			stats.put("intentOpen[" + activityName+"]", "" + viewCount);
		
			for (String action: recordedActions )
			{
				stats.put("hasDone[" + action + "]", "" + hasDone(context, action));
			}
		}
		
		// Device identifiers
		TelephonyManager telephonyManager =
                (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = telephonyManager.getDeviceId();
        if (imei != null && !imei.equals("")) {
    		stats.put("imei", imei);
        }        
        
        String serial = Build.SERIAL;
        if (serial != null && !serial.equals("")) {
    		stats.put("serial", serial);
        }
        
		stats.put("viewsSinceLastPopup", "" + mainPageLoadsSinceLastMarketingView(context));
		stats.put("language", Locale.getDefault().getLanguage());
		stats.put("country", Locale.getDefault().getCountry());
		stats.put("locale", Locale.getDefault().toString());
		
		stats.put("bundle", "com.velneza.freeappmagic");
		stats.put("os", "" + android.os.Build.VERSION.SDK_INT);
		stats.put("device", Build.MODEL);
		stats.put("udid", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
		stats.put("deviceType", Build.MODEL);
		stats.put("dateString", MSDate.FAMDateString());
	
		try 
		{
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			stats.put("versionName", pInfo.versionName);
			stats.put("versionCode", "" + pInfo.versionCode);
			stats.put("app", pInfo.packageName);
		}
		catch (Throwable e)
		{
			stats.put("versionName", "INTERNAL ERROR");
			stats.put("versionCode", "INTERNAL ERROR");
		}
		stats.put("size", URLEncoder.encode(Global.deviceSize(context)));
		stats.put("density", Global.getDensity(context));
		stats.put("currency", String.valueOf(NumberFormat.getInstance().getCurrency()));
		stats.put("apiLevel", String.valueOf(android.os.Build.VERSION.SDK_INT));
		stats.put("width", String.valueOf(Global.deviceDimensions(context).x));
		stats.put("height", String.valueOf(Global.deviceDimensions(context).y));
		
		
		return stats;
	}
	
	/**
	 * Records the fact that the user has done something very specific, like share your image, or rated your app. They need not have done it multiple
	 * times to matter.
	 * @param context The android context we're calling in
	 * @param actionString The name of the action (e.g. "MVShare-Unknown"). It must be one of the values in the list above for statistics to be set up
	 * correctly for it
	 */
	public static void userHasDone(Context context, String actionString)
	{
		String theKey = "hasDone["+actionString+"]";
		FlurryAgent.onEvent(theKey);
		
		SharedPreferences prefs = context.getSharedPreferences("activityStats", Context.MODE_PRIVATE);
		int viewCount = prefs.getInt(theKey, 0);
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(theKey, viewCount+1);
		editor.commit();
		
	}
	
	/**
	 * @param context The android context we're calling in
	 * @param actionString The unique name of an action like "MVShare-Unknown" (Where Unknown is the sharing method' name)
	 * @return How many times the user has done the named action (it should correspond to one of the events for which we collect statistics above)
	 */
	public static int hasDone(Context context, String actionString)
	{
		String theKey = "hasDone["+actionString+"]";
		SharedPreferences prefs = context.getSharedPreferences("activityStats", Context.MODE_PRIVATE);
		return prefs.getInt(theKey, 0);
	}
	
	/**
	 * Counts one more load of the main page since the last marketing view.
	 * @param context
	 */
	public static void userHasSeenMainPage(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences("activityStats", Context.MODE_PRIVATE);
		int viewCount = prefs.getInt("loadsSinceLastMarketingView", 0);
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("loadsSinceLastMarketingView", viewCount+1);
		editor.commit();
	}
	
	public static void resetMainPageLoadsSinceLastMarketingView(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences("activityStats", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("loadsSinceLastMarketingView", 0);
		editor.commit();
	}
	
	public static int mainPageLoadsSinceLastMarketingView(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences("activityStats", Context.MODE_PRIVATE);
		return prefs.getInt("loadsSinceLastMarketingView", 0);
	}
}

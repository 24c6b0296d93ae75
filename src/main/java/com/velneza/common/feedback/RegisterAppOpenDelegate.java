package com.velneza.common.feedback;

import android.content.Context;
import android.content.Intent;

import com.velneza.common.tools.Utils;

import java.util.HashMap;

/**
 * A class to handle the server response to a RegisterAppOpen request
 */
public class RegisterAppOpenDelegate 
{
	public static final String TAG() { return "RegisterAppOpenDelegate"; };
	
	/** Handle a successful return from the app server
	 * 
	 * @param context the context in which we are being called
	 * @param result A dictionary of string values returned by the server
	 */
	public void handleResult(Context context, HashMap<String,String> result)
	{
		// Reset the number of page loads
		RegisterAppOpenStatistics.resetMainPageLoadsSinceLastMarketingView(context);
		Utils.DLog.i(TAG(), "######RESULT######" + result.toString());
	
		String marketingIntentName = result.get("marketingIntentName");
		Utils.DLog.i(TAG(), "marketingIntentName:"+marketingIntentName);
		if (marketingIntentName != null)
		{
			try
			{
				Class theClass = Class.forName(marketingIntentName);
				Intent intent = new Intent(context, theClass);
				context.startActivity(intent);
			}
			catch (Throwable t)
			{
				Utils.DLog.e(TAG(), "Problem launching marketing view:");
				t.printStackTrace();
			}
		}
	}
	
	/**
	 * Handle a failure to contact the app server correctly
	 * @param context the context in which we are being called
	 * @param errorString The error the request encountered
	 */
	public void handleFailure(Context context, String errorString)
	{
		Utils.DLog.e(TAG(), "######FAIL#######" + errorString);
	}
}

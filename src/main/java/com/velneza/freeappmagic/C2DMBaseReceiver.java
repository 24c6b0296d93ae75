package com.velneza.freeappmagic;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.velneza.common.tools.Utils.DLog;

/**
 * The app's C2DM service. C2DMBroadcastReceiver handles registrations and messages itself and
 * then hands every intent on here, where it is only logged.
 */
public class C2DMBaseReceiver extends IntentService {

	private static final String TAG = "C2DMBaseReceiver";

	public C2DMBaseReceiver() {
		super("C2DMBaseReceiver");
	}

	/** Redirects the intent to this service and starts it. */
	public static void runIntentInService(Context context, Intent intent) {
		intent.setClass(context, C2DMBaseReceiver.class);
		context.startService(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		DLog.i(TAG, "onHandleIntent: " + (intent == null ? null : intent.getAction()));
	}
}

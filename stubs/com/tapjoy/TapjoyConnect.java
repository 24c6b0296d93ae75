package com.tapjoy;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Tapjoy ad SDK (not rebuilt): the connect request only logs.
 */
public final class TapjoyConnect {
	public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
		Log.d("TapjoyConnect", "requestTapjoyConnect");
	}
}

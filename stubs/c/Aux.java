package c;

import android.util.Log;

/**
 * Stand-in for a class of the ad SDK behind BannerLoadingService (ads are not rebuilt; its names
 * stay as the service writes them): the log call.
 */
public final class Aux {
	public static void ˊ(String tag, String message) {
		Log.d(tag, message);
	}
}

package c;

import android.content.Context;

/**
 * Stand-in for a class of the ad SDK behind BannerLoadingService (ads are not rebuilt; its names
 * stay as the service writes them): a check that is false by default.
 */
public final class u207f {
	public static boolean ˋ(Context context) {
		return false;
	}
}

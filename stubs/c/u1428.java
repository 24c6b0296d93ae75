package c;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for a class of the ad SDK behind BannerLoadingService (ads are not rebuilt; its names
 * stay as the service writes them): building it loads no banner, and the intent names no zone.
 */
public class u1428 {
	public u1428(Context context, Intent intent) {
	}

	public static String ˊ(Intent intent) {
		return "";
	}
}

package c;

import android.content.Context;

/**
 * Stand-in for the ad SDK's settings behind BannerLoadingService (ads are not rebuilt; its names
 * stay as the service writes them). Every setting keeps its plain default: false, false and 0, so
 * the service runs its own routing.
 */
public final class u2bb {
	private static u2bb instance;

	public static synchronized u2bb ˊ(Context context) {
		if (instance == null) {
			instance = new u2bb();
		}
		return instance;
	}

	public u2bb ˋ() {
		return this;
	}

	public u2bb ʾ() {
		return this;
	}

	public boolean ᴵ() {
		return false;
	}

	public boolean ˏ() {
		return false;
	}

	public void ˎ(boolean value) {
	}

	public int ᐝ() {
		return 0;
	}
}

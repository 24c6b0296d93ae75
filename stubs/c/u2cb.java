package c;

/**
 * Stand-in for a callback type of the ad SDK behind BannerLoadingService (ads are not rebuilt; its
 * names stay as the service writes them).
 */
public interface u2cb {
	void ˊ(boolean success);
}

package c;

/**
 * Stand-in for a class of the ad SDK behind BannerLoadingService (ads are not rebuilt; its names
 * stay as the service writes them): the ad loader the service holds.
 */
public class cON {
}

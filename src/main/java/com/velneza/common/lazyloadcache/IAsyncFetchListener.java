package com.velneza.common.lazyloadcache;

/**
 * Told on the UI thread when an image load ends.
 */
public interface IAsyncFetchListener {

	/** The image for this URL has been shown. */
	void onComplete(String item);

	/** A load failed. */
	void onError(Throwable error);
}

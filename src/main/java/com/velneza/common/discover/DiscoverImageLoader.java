/*
 * Loads images into ImageViews from an in-memory map first, then a file cache directory, then the
 * network, using one background thread. DisplayImage answers from the map on the caller's thread,
 * or hands a PhotoToLoad to the shared queue. The PhotosLoader thread waits on that queue's lock
 * and fetches each photo through getBitmap. It then stores the result in the map and posts a
 * BitmapDisplayer to the UI thread. The map key and the cache file name are the same string:
 * presentId, a dash and the URL's hashCode. The thread starts with the first queued photo and ends
 * when stopThread clears its field and interrupts it.
 */
package com.velneza.common.discover;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.velneza.common.tools.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class DiscoverImageLoader {
	private static final String TAG = "DiscoverImageLoader";

	/**
	 * Directory that holds downloaded image files; the constructor takes it from the stored cache
	 * preference, creates one when there is none, and getBitmap creates it again if it is null.
	 */
	private File mCacheDir;
	private Activity mActivity;
	// The loader thread adds bitmaps while the UI thread looks them up.
	private Map<String, Bitmap> mHashmap = Collections.synchronizedMap(new HashMap<String, Bitmap>());

	/**
	 * Queue shared with the loader thread; each access to its list is synchronized on
	 * photosToLoad.
	 */
	PhotosQueue mPhotosQueue = new PhotosQueue();
	/**
	 * Single worker thread, created here but started only by queuePhoto; stopThread nulls this
	 * field, and the thread's loop treats that as its stop signal.
	 */
	PhotosLoader mPhotoLoaderThread = new PhotosLoader();

	public DiscoverImageLoader(Activity activity) {
		mActivity = activity;
		// Runs one step below normal priority so downloads give way to the UI thread.
		mPhotoLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);
		String cachedir = Utils.getCachePreference(mActivity);
		if (cachedir != null) {
			mCacheDir = new File(Utils.getCachePreference(mActivity));
		} else {
			mCacheDir = new File(Utils.createCache(mActivity));
		}
	}

	/**
	 * Key example: presentId 7 and a URL whose hashCode is 12345 give the key 7-12345, the same
	 * name getBitmap uses for the cache file. On a map miss the view is left as it is until the
	 * loader posts a bitmap.
	 */
	public void DisplayImage(int presentId, String url, ImageView imageView) {
		Utils.DLog.i(TAG, "###DisplayImage(" + presentId + "," + url + "," + imageView);
		Utils.DLog.i(TAG, "DisplayImage called");

		if (url == null) {
			Utils.DLog.i(TAG, "###Case 1");
			Utils.DLog.w(TAG, "URL null");
			imageView.setVisibility(View.GONE);
		} else if (mHashmap.containsKey(presentId + "-" + String.valueOf(url.hashCode()))) {
			Utils.DLog.i(TAG, "###Case 2");
			imageView.setImageBitmap(mHashmap.get(presentId + "-"
					+ String.valueOf(url.hashCode())));
			imageView.setVisibility(View.VISIBLE);
		} else {
			Utils.DLog.i(TAG, "###Case 3");
			queuePhoto(url, presentId, imageView);
		}
	}

	private void queuePhoto(String url, int presentId, ImageView imageView) {
		Utils.DLog.i(TAG, "###queuePhoto(" + url + "," + presentId + "," + imageView);
		// This ImageView might have been used for other images, so we clear
		// the queue of old tasks before starting. The loader thread polls the same queue under
		// its lock.
		synchronized (mPhotosQueue.photosToLoad) {
			mPhotosQueue.Clean(imageView);
		}

		PhotoToLoad p = new PhotoToLoad(url, presentId, imageView);
		synchronized (mPhotosQueue.photosToLoad) {
			mPhotosQueue.photosToLoad.offer(p);
			mPhotosQueue.photosToLoad.notifyAll();
		}

		// start thread if it's not started yet
		if (mPhotoLoaderThread.getState() == Thread.State.NEW)
			mPhotoLoaderThread.start();
	}

	// Task for the queue
	private class PhotoToLoad {
		public String url;
		public int presentId;
		public ImageView imageView;

		public PhotoToLoad(String url, int presentId, ImageView imageView) {
			this.url = url;
			this.presentId = presentId;
			this.imageView = imageView;
		}
	}

	class PhotosQueue {
		private Queue<PhotoToLoad> photosToLoad = new LinkedList<PhotoToLoad>();

		// removes all instances of this ImageView
		public void Clean(ImageView image) {
			// The index advances only when nothing is removed, because remove(j) shifts the next
			// element into slot j.
			for (int j = 0; j < photosToLoad.size();) {
				if (((LinkedList<PhotoToLoad>) photosToLoad).get(j).imageView == image)
					((LinkedList<PhotoToLoad>) photosToLoad).remove(j);
				else
					++j;
			}
		}
	}

	class PhotosLoader extends Thread {
		public void run() {
			try {
				while (true) {
					// stopThread sets mPhotoLoaderThread to null, so this check ends the loop even
					// if the interrupt arrives between waits.
					if (Thread.currentThread() != mPhotoLoaderThread)
						break;
					// thread waits until there are images in the
					// queue to be retrieved
					if (mPhotosQueue.photosToLoad.size() == 0) {
						Utils.DLog.i(TAG, "###no photos to load");
						synchronized (mPhotosQueue.photosToLoad) {
							// The wait holds the queue's lock, and queuePhoto's notifyAll under
							// the same lock wakes it. A photo queued since the check above is
							// seen here instead of waited past. An interrupt during the wait
							// throws InterruptedException and ends run.
							if (mPhotosQueue.photosToLoad.size() == 0)
								mPhotosQueue.photosToLoad.wait();
						}
					} else {
						PhotoToLoad photoToLoad;
						synchronized (mPhotosQueue.photosToLoad) {
							photoToLoad = mPhotosQueue.photosToLoad.poll();
						}
						Utils.DLog.i(TAG, "###photoToLoad:" + photoToLoad);
						if (photoToLoad != null) {
							Bitmap bmp = getBitmap(photoToLoad.url, photoToLoad.presentId);
							if (bmp != null) {
								Utils.DLog.i(TAG,
										"###bmp loaded (" + bmp.getWidth() + "x" + bmp.getHeight()
												+ ") :" + bmp);
								// The bitmap is stored under its key even when the view no longer
								// wants it, so a later DisplayImage for the same image is answered
								// from the map.
								mHashmap.put(
										photoToLoad.presentId + "-"
												+ String.valueOf(photoToLoad.url.hashCode()), bmp);

								// Only show the bitmap if the ImageView still expects this URL
								if (photoToLoad.imageView.getTag() != null
										&& ((String) photoToLoad.imageView.getTag()).equals(photoToLoad.url)) {
									BitmapDisplayer bd = new BitmapDisplayer(bmp,
											photoToLoad.imageView);
									// The view's context is cast to Activity so the displayer runs
									// on the UI thread, since views must not be changed from this
									// loader thread.
									Activity activity = (Activity) photoToLoad.imageView.getContext();
									activity.runOnUiThread(bd);
								}
							}
						}
					}

					// Thread.interrupted clears the flag as it reads it; an interrupt that arrived
					// outside a wait ends the loop here.
					if (Thread.interrupted())
						break;
				}
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Tries the cache file first; on a miss it downloads the URL into that same file and decodes
	 * it, so the next call for the key is served from disk. Any exception during the download
	 * returns null, and the loader then leaves the view untouched.
	 */
	private Bitmap getBitmap(String url, int presentId) {

		Utils.DLog.i(TAG, "###getBitmap");
		String filename = presentId + "-" + String.valueOf(url.hashCode());
		// from SD cache
		Utils.DLog.i(TAG, "###cacheDir:" + mCacheDir);
		if (mCacheDir == null)
			mCacheDir = new File(Utils.createCache(mActivity));
		File f = new File(mCacheDir, filename);
		Bitmap b = decodeFile(f);
		if (b != null) {
			Utils.DLog.i(TAG, "Image found by DiscoverImageLoader - using cached file");
			return b;
		}

		// from web
		Bitmap bitmap = null;
		try {
			Utils.DLog.i(TAG, "###trying to download file:" + f);
			InputStream is = new URL(url).openStream();
			OutputStream os = new FileOutputStream(f);
			Utils.CopyStream(is, os);
			os.close();
			is.close();
			bitmap = decodeFile(f);
			Utils.DLog.i(TAG, "###managed to download:" + bitmap);
			return bitmap;
		} catch (Exception ex) {
			Utils.DLog.i(TAG, "###threw exception downloading");
			ex.printStackTrace();
			return null;
		}
	}

	// decodes the image stored in the given file
	private Bitmap decodeFile(File f) {
		Bitmap bm = null;
		try {
			FileInputStream stream = new FileInputStream(f);
			// decodeStream returns null for data it cannot decode, and a missing file throws
			// FileNotFoundException, an IOException caught below; both cases yield null, so
			// getBitmap goes to the network.
			bm = BitmapFactory.decodeStream(stream, null, null);
			stream.close();
		} catch (IOException e) {
		}
		return bm;
	}

	class BitmapDisplayer implements Runnable {
		ImageView imageView;
		Bitmap bitmap;

		public BitmapDisplayer(Bitmap bitmap, ImageView imageView) {
			this.bitmap = bitmap;
			this.imageView = imageView;
		}

		/**
		 * Runs on the UI thread; a null bitmap hides the view.
		 */
		public void run() {
			if (bitmap != null) {
				imageView.setVisibility(View.VISIBLE);
				imageView.setImageBitmap(bitmap);
			} else {
				imageView.setVisibility(View.GONE);
			}
		}
	}

	public void stopThread() {
		if (mPhotoLoaderThread != null) {
			Thread loaderThread = mPhotoLoaderThread;
			mPhotoLoaderThread = null;
			loaderThread.interrupt();
		}
	}

	/**
	 * Empties both the in-memory map and every file in the cache directory; the loader thread
	 * keeps running.
	 */
	public void clearCache() {
		// Reset the hash
		if (mCacheDir != null) {
			Utils.DLog.i(TAG, "Clearing the cache");
			mHashmap.clear();
			File[] files = mCacheDir.listFiles();
			for (File f : files) {
				Utils.DLog.i(TAG, "Deleting filename: " + f.getName());
				f.delete();
			}
		}
	}

	public void cancel() {
		Utils.DLog.i(TAG, "Cancel called");
		stopThread();
	}
}

package com.velneza.common.lazyloadcache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.velneza.common.tools.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads images into ImageViews on background threads: from memory, then from a file in the cache
 * directory named by the URL's hashCode, then from the network. The bitmap is shown on the UI
 * thread only if the view's latest request is still that URL. The view's tag is left alone.
 */
public class ImageLoader {
	private static final String TAG = "ImageLoader";

	private static final ExecutorService sExecutor = Executors.newFixedThreadPool(3,
			new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, TAG);
					t.setDaemon(true);
					t.setPriority(Thread.NORM_PRIORITY - 1);
					return t;
				}
			});

	/** Decoded bitmaps shared by all loaders, up to an eighth of the heap. */
	private static final LruCache<String, Bitmap> sMemory = new LruCache<String, Bitmap>(
			(int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getRowBytes() * value.getHeight();
		}
	};

	/** The last URL asked for each view, across all loaders. */
	private static final Map<ImageView, String> sWanted = new WeakHashMap<ImageView, String>();

	private final File mCacheDir;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private volatile IAsyncFetchListener mListener;

	public ImageLoader(Context context) {
		mCacheDir = context.getCacheDir();
	}

	public void setListener(IAsyncFetchListener listener) {
		mListener = listener;
	}

	/**
	 * Loads url into view. With fullScreen and landscape "true" the image is turned 90 degrees so
	 * a landscape screenshot fills the portrait screen.
	 */
	public void DisplayImage(final String url, String landscape, final ImageView view,
			boolean fullScreen) {
		final boolean rotate = fullScreen && "true".equals(landscape);
		synchronized (sWanted) {
			sWanted.put(view, url);
		}
		sExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					Bitmap bitmap = getBitmap(url);
					if (rotate) {
						Matrix m = new Matrix();
						m.postRotate(90);
						bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
								bitmap.getHeight(), m, true);
					}
					show(url, view, bitmap);
				} catch (Throwable e) {
					Utils.DLog.w(TAG, "Failed to load " + url + ": " + e);
					error(e);
				}
			}
		});
	}

	private Bitmap getBitmap(String url) throws IOException {
		if (url == null)
			throw new IOException("No image URL");
		Bitmap bitmap = sMemory.get(url);
		if (bitmap != null)
			return bitmap;

		File file = new File(mCacheDir, String.valueOf(url.hashCode()));
		bitmap = decode(file);
		if (bitmap == null) {
			// Downloaded into a temporary file first, so a broken download never sits in the cache.
			mCacheDir.mkdirs();
			File tmp = File.createTempFile("download", null, mCacheDir);
			try {
				URLConnection connection = new URL(url).openConnection();
				connection.setConnectTimeout(20000);
				connection.setReadTimeout(20000);
				InputStream is = connection.getInputStream();
				OutputStream os = new FileOutputStream(tmp);
				try {
					Utils.CopyStream(is, os);
				} finally {
					os.close();
					is.close();
				}
				bitmap = decode(tmp);
				if (bitmap == null)
					throw new IOException("Not an image: " + url);
				tmp.renameTo(file);
			} finally {
				tmp.delete();
			}
		}
		sMemory.put(url, bitmap);
		return bitmap;
	}

	/** The decoded file, or null when it is missing or not an image. */
	private static Bitmap decode(File file) throws IOException {
		if (!file.exists())
			return null;
		InputStream is = new FileInputStream(file);
		try {
			return BitmapFactory.decodeStream(is);
		} finally {
			is.close();
		}
	}

	private void show(final String url, final ImageView view, final Bitmap bitmap) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (sWanted) {
					if (!url.equals(sWanted.get(view)))
						return;
				}
				view.setImageBitmap(bitmap);
				IAsyncFetchListener listener = mListener;
				if (listener != null)
					listener.onComplete(url);
			}
		});
	}

	private void error(final Throwable e) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				IAsyncFetchListener listener = mListener;
				if (listener != null)
					listener.onError(e);
			}
		});
	}
}

/*
 * Shows one screenshot full screen from the imagePath and imageLandscape extras, loaded through
 * ImageLoader in onCreate. Tapping the image closes the activity, and so does a broadcast with the
 * display-event action. The receiver and the Global registration are both set up in onCreate and
 * released in onDestroy. DownloadImageTask is a second loading path: it shows a non-cancelable
 * progress dialog, downloads and decodes the bitmap in the background with getImageBitmap, then
 * dismisses the dialog and sets the result on the image view. onCancel dismisses that dialog and
 * finishes the activity.
 */
package com.velneza.freeappmagic.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.velneza.common.lazyloadcache.ImageLoader;
import com.velneza.freeappmagic.Global;
import com.velneza.freeappmagic.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class FullScreenSingleImage extends Activity implements DialogInterface.OnCancelListener, View.OnClickListener {
	private ImageView mImageView;
	private static int mPresentNumber = 1;
	private static final String TAG = "FullScreenSingleImage";
	/**
	 * Shared by DownloadImageTask and onCancel, which both dismiss it when it is present.
	 */
	public ProgressDialog mLoadingDialog = null;
	private DownloadImageTask mTask;
	private ImageLoader mNewImageLoader;
	private RelativeLayout mWrapRelativeLayout;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Global.register(this);
		setContentView(R.layout.fullscreen_single_image);

		mWrapRelativeLayout = (RelativeLayout) findViewById(R.id.wrapFullscreenSingleImage);

		final String imagePath = getIntent().getStringExtra("imagePath");
		final String imageLandscape = getIntent().getStringExtra("imageLandscape");

		mImageView = (ImageView) findViewById(R.id.screenshot);
		mImageView.setOnClickListener(this);

		mImageView.setId(View.NO_ID);
		mImageView.setAdjustViewBounds(true);
		mImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		mImageView.setTag(imagePath);

		registerReceiver(broadcastReceiver, new IntentFilter("com.velneza.freeappmagic.displayevent"));

		final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.setMargins(0, 0, 0, 0);

		mNewImageLoader = new ImageLoader(this);
		mNewImageLoader.DisplayImage(imagePath, imageLandscape, mImageView, true);
		// Set after DisplayImage, this overrides the CENTER_INSIDE set above, so the final scale
		// type is FIT_XY and the image is stretched to fill the view.
		mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
	}

	@Override
	public void onClick(final View v) {
		// The image itself acts as the close control.
		if (v == mImageView) {
			// close button close event
			Log.i(TAG, "CloseBtn button pressed");
			finish();
		} else {
			Log.e(TAG, "Unrecognised button clicked on app page");
		}
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "onResume called");
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.i(TAG, "onStart called");
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.i(TAG, "onStop called");
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onDestroy() {
		Global.unregister(this);
		// Unregistered here to match the registerReceiver in onCreate; leaving it registered would
		// leak the receiver.
		unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String msg = intent.getStringExtra("notification");
			Log.i(TAG, "BroadcastReveicer message: " + msg);
			Log.i(TAG, "finishing...");
			// Any broadcast on the display-event action closes the screen; the extra is only
			// logged.
			finish();
		}
	};

	@Override
	public void onCancel(final DialogInterface dialog) {
		Log.i(TAG, "onCancel called");
		// The null check covers a cancel that arrives before the task has shown its dialog.
		if (mLoadingDialog != null) {
			mLoadingDialog.dismiss();
		}
		finish();
	}

	/**
	 * Downloads and decodes an image synchronously, so it must run off the UI thread, as it does
	 * from doInBackground. Returns null on any IOException, and also when BitmapFactory cannot
	 * decode the stream.
	 */
	private Bitmap getImageBitmap(final String url) {
		Bitmap bm = null;
		try {
			final URL imageUrl = new URL(url);
			final URLConnection conn = imageUrl.openConnection();
			conn.connect();
			final InputStream is = conn.getInputStream();
			final BufferedInputStream bis = new BufferedInputStream(is);
			bm = BitmapFactory.decodeStream(bis);
			bis.close();
			is.close();
		} catch (final IOException e) {
			Log.e(url, "Error getting bitmap", e);
		}
		return bm;
	}

	// Progress dialog
	class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

		// This is run in a background thread
		@Override
		protected Bitmap doInBackground(final String... params) {

			Log.i(TAG, "Progress");
			final String url = params[0];
			return getImageBitmap(url);
		}

		// Before we go off into the background thread to load the result, make
		// sure
		// the progress indicator is visible
		@Override
		protected void onPreExecute() {
			Log.i(TAG, "onPreExecute");
			// The last two arguments, true and false, make the dialog indeterminate and not
			// cancelable.
			mLoadingDialog = ProgressDialog.show(FullScreenSingleImage.this, "", getResources().getText(R.string.Loading___), true, false);
		}

		// When the thread completes, update the UI
		@Override
		protected void onPostExecute(final Bitmap result) {
			if (mLoadingDialog != null) {
				mLoadingDialog.dismiss();
			}
			// A null result from a failed download clears the image view instead of throwing.
			mImageView.setImageBitmap(result);
			mImageView.setVisibility(ImageView.VISIBLE);
		}
	}

}

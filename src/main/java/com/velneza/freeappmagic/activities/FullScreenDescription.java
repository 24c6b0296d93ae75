/*
 * Shows a description text, passed in the descriptionText extra, full screen with a close button.
 * The activity finishes when the close button is tapped or when a broadcast with the display-event
 * action arrives. The receiver is registered in onCreate and unregistered in onDestroy, so the two
 * calls stay paired over the activity's life. Analytics sessions start in onStart and end in
 * onStop.
 */
package com.velneza.freeappmagic.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.velneza.freeappmagic.R;

public class FullScreenDescription extends Activity implements View.OnClickListener {
	private static final String TAG = "FullScreenDescription";
	private ImageButton mDescriptionCloseBtn;
	private TextView mDescription;
	private String mDescriptionText = "";

	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.fullscreen_description);

		// A missing extra gives null, and setText then shows an empty view.
		mDescriptionText = getIntent().getStringExtra("descriptionText");
		mDescription = (TextView) findViewById(R.id.description);
		mDescriptionCloseBtn = (ImageButton) findViewById(R.id.descriptionCloseBtn);

		mDescription.setText(mDescriptionText);

		mDescriptionCloseBtn.setOnClickListener(this);
		registerReceiver(broadcastReceiver, new IntentFilter("com.velneza.freeappmagic.displayevent"));
	}

	/**
	 * Any broadcast on the action registered in onCreate closes this screen; the notification
	 * extra is only logged.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String msg = intent.getStringExtra("notification");
			Log.i(TAG, "BroadcastReveicer message: " + msg);
			Log.i(TAG, "finishing...");
			finish();
		}
	};

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/*
	 * Handle click events on interactive items
	 */
	@Override
	public void onClick(final View v) {
		// Only the close button is wired to this listener, so the else branch only logs.
		if (v == mDescriptionCloseBtn) {
			// close button close event
			Log.i(TAG, "DescriptionCloseBtn button pressed");
			finish();
		} else {
			Log.e(TAG, "Unrecognised button clicked on app page");
		}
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
		unregisterReceiver(broadcastReceiver);
		super.onDestroy();

	}

}

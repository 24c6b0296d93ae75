/*
 * Background service that refreshes the cached app data. Each start calls AppData.update and then
 * runs a DownloadAndParseJsonServiceTask on AppData's data URL, with this service as its listener.
 * When the task reports back through taskServiceEnd, a non-empty result whose first entry has no
 * error is written to the "appPrefNew1" preferences. A BROADCAST_ACTION broadcast then tells
 * listeners the cache changed. In every outcome the service stops itself afterwards, and onBind
 * returns null, so clients cannot bind.
 */
package com.velneza.freeappmagic.services;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.velneza.common.appdata.AppData;
import com.velneza.common.appdata.DownloadAndParseJsonServiceTask;
import com.velneza.common.appdata.JsonData;

import java.util.ArrayList;

public class AlarmService extends Service implements
		DownloadAndParseJsonServiceTask.DownloadAndParseJsonServiceInterface {
	private static final String TAG = "com.velneza.freeappmagic.services.AlarmService";
	public static final String BROADCAST_ACTION = "com.velneza.freeappmagic.displayevent";

	private final Handler handler = new Handler();
	Intent intent;
	private DownloadAndParseJsonServiceTask mTask;
	public ArrayList<JsonData> mArrayJsonData;

	@Override
	public void onCreate() {
		Log.i(TAG, "Created");
		// The broadcast intent is built once here and reused by notifyActivity, which sets its
		// extra on each send.
		intent = new Intent(BROADCAST_ACTION);
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "Binded");

		return null;
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "Destroyed");

		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// Each start launches a new task and replaces mTask, so overlapping starts each get their
		// own download.
		AppData.update();
		mTask = new DownloadAndParseJsonServiceTask();
		mTask.setListener(this);
		mTask.execute(AppData.dataURLWithArguments());
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.i(TAG, "UnBinded");
		return super.onUnbind(intent);
	}

	private void clearSharedPreferences() {
		Log.i(TAG, "Clearing SharedPreferences");
		for (int i = 0; i < 1; i++) {
			SharedPreferences appData = getSharedPreferences("appPrefNew"
					+ (i + 1), MODE_PRIVATE);

			SharedPreferences.Editor editor = appData.edit();

			// Save
			editor.clear();
			editor.commit();
		}
	}

	@Override
	public void taskServiceEnd(ArrayList<JsonData> result) {
		// Null, empty and error-flagged results skip saving. Only the first entry's mError flag is
		// checked.
		mArrayJsonData = result;
		if (mArrayJsonData != null && mArrayJsonData.size() > 0) {
			if (!mArrayJsonData.get(0).mError) {
				saveDataToPref();
				stopSelf();
			} else
				stopSelf();
		} else
			stopSelf();
	}

	private void saveDataToPref() {

		// With a bound of 1, only result entry 0 is saved, into "appPrefNew1".
		for (int i = 0; i < 1; i++) {
			SharedPreferences appData = getSharedPreferences("appPrefNew"
					+ (i + 1), MODE_PRIVATE);

			// Only store the data if no present has been saved yet
			if (appData.getInt("appPresentNo", 0) == 0) {

				SharedPreferences.Editor editor = appData.edit();

				// Save
				editor.putString("appId", mArrayJsonData.get(i).mApplicationID);
				editor.putString("appTitle", mArrayJsonData.get(i).mTitle);
				editor.putString("appDev", mArrayJsonData.get(i).mDeveloper);
				editor.putString("appDesc", mArrayJsonData.get(i).mDescription);
				editor.putString("appWhyWeLikeIt",
						mArrayJsonData.get(i).mWhyWeLikeIt);

				// Prices and the rating are stored as strings through Double.toString, so 1.99 is
				// saved as "1.99".
				editor.putString("appCurPrice",
						Double.toString(mArrayJsonData.get(i).mCurrentPrice));
				editor.putString("appOrigPrice",
						Double.toString(mArrayJsonData.get(i).mOriginalPrice));
				editor.putString("appIconURL", mArrayJsonData.get(i).mIconURL);
				editor.putString("appUserRating",
						Double.toString(mArrayJsonData.get(i).mUserRating));
				editor.putInt("appRatingCount",
						mArrayJsonData.get(i).mUserRatingCount);
				editor.putInt("appFacebookLikes",
						mArrayJsonData.get(i).mFacebookLikes);
				editor.putString("appLink", mArrayJsonData.get(i).mLink);
				editor.putInt("appPresentNo",
						mArrayJsonData.get(i).mPresentNumber);

				// Screenshot URLs go under numbered keys appScreenshot0, appScreenshot1 and so on.
				// The count itself is not stored.
				for (int nn = 0; nn < mArrayJsonData.get(i).mScreenshots.length; nn++) {
					editor.putString("appScreenshot" + nn, mArrayJsonData
							.get(i).mScreenshots[nn]);
				}

				for (int nn = 0; nn < mArrayJsonData.get(i).mScreenshotsLandscape.length; nn++) {
					editor.putString("appScreenshotLand" + nn,
							mArrayJsonData.get(i).mScreenshotsLandscape[nn]);
				}

				editor.putString("appLastModified",
						mArrayJsonData.get(i).mLastModified);

				Log.i(TAG, "Saving new SharedPreferences");
				editor.commit();
			}
		}

		// The broadcast is sent even when the guard skipped the write, so listeners are told of an
		// update whenever the download succeeded.
		notifyActivity();

	}

	private void notifyActivity() {
		Log.i(TAG, "Broadcasting notification");
		intent.putExtra("notification", "Cache Updated in AlarmService");
		sendBroadcast(intent);

	}

}

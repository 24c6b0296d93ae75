package com.velneza.common.discover;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.apsalar.sdk.Apsalar;
import com.flurry.android.FlurryAgent;
import com.velneza.common.DBHelper;
import com.velneza.common.tools.Utils.DLog;
import com.velneza.freeappmagic.Global;
import com.velneza.freeappmagic.R;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Lists other apps stored in the database. It refreshes them with a background task when online
 * and hands that task to the next instance across configuration changes.
 */
public class DiscoverApps extends Activity implements
		DialogInterface.OnCancelListener, AdapterView.OnItemClickListener {

	// Database
	private DBHelper dbHelper;

	ProgressDialog loadingDialog = null;

	private Cursor appCursor;

	private Activity mAct;
	private ListView list;
	private TextView textview;

	// ListView Info
	private AppListLazyAdapter adapter;

	// AsyncTask
	private DownloadAndParseXMLAppTask task;

	public final String TAG() {
		return "Discover Apps";
	}

	// ///////////////////////////////////////////////////////////////////

	// Called when the activity is FIRST created

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DLog.i(TAG(), "onCreate called");
		Global.register(this);

		init();

		// A task carried over from the previous instance means no new download is started.
		if (!getVariables(savedInstanceState)) {
			fillData();
		}

		// If no task is running, just display the appropriate list
		if ((task != null && task.getStatus() == AsyncTask.Status.FINISHED)
				|| task == null) {
			displayList();
		}

	}

	/*
	 * Access this activity's context to build our database and its databaseHelper
	 * Initialize variables and views
	 */
	private void init() {

		setContentView(R.layout.discoverapps);

		dbHelper = new DBHelper(this);
		dbHelper.open();

		mAct = this;

		list = (ListView) findViewById(R.id.list);
		textview = (TextView) findViewById(R.id.textview);
		list.setOnItemClickListener(this);
		textview.setVisibility(View.INVISIBLE);
		list.setVisibility(View.INVISIBLE);

	}

	// ///////////////////////////////////////////////////////////////////

	/*
	 * getVariables assigns saved variables and grabs the appropriate services
	 * from non-configuration instance
	 */
	private boolean getVariables(Bundle savedInstanceState) {
		boolean retrievedServicesFromNonConfigurationInstance = false;

		// Update the pointer to the task (AsyncTask)
		if (getLastNonConfigurationInstance() != null) {
			// This is the task returned by onRetainNonConfigurationInstance. Rebinding the
			// listener makes progress and onPostExecute reach this live instance, and the dialog
			// is rebuilt with the last message.
			task = (DownloadAndParseXMLAppTask) getLastNonConfigurationInstance();
			if (task.getStatus() == AsyncTask.Status.RUNNING) {
				loadingDialog = ProgressDialog.show(DiscoverApps.this, "",
						task.mCurrentDialogMessage, true, true,
						DiscoverApps.this);
				task.setListener(DiscoverApps.this);
			}
			retrievedServicesFromNonConfigurationInstance = true;
		}
		
		return retrievedServicesFromNonConfigurationInstance;
	}

	// ///////////////////////////////////////////////////////////////////

	private void fillData() {
		if ("http://www.apps.example/android/apps/free_app_magic/get_other_apps.php" != null) {
			// Check if we are online. If so, do a pull update. If not, just
			// display old data
			if(isOnline()){
				DLog.i(TAG(), "Apparently we are ONLINE");
	
				task = new DownloadAndParseXMLAppTask(this);
				// The listener is set before execute because onProgressUpdate dereferences
				// mListener. Progress runs on this thread, so the dialog shown below exists before
				// any update arrives.
				task.setListener(this);
	
				task.execute("http://www.apps.example/android/apps/free_app_magic/get_other_apps.php");
	
				// Cancelable, with this activity as the cancel listener, so backing out of the
				// dialog cancels the task and finishes the activity.
				loadingDialog = ProgressDialog.show(this, "",
						getResources().getText(R.string.Loading___), true, true, this);
			} else{
				DLog.i(TAG(), "Apparently we are OFFLINE");
				Toast message=Toast.makeText(this, getResources().getText(R.string.CONNECTION_REQUIRED_MESSAGE),Toast.LENGTH_LONG);
				message.show();
			}
		} else{
			// We don't have a proper URL...
			Toast message=Toast.makeText(this, getResources().getText(R.string.NO_CONNECTION_THIRD_PARTY),Toast.LENGTH_LONG);
			message.show();
		}
	}

	private void displayList() {

		// Get all of the rows from the database and create the item list
		appCursor = dbHelper.fetchApps();
		// The activity manages the cursor's lifecycle. A new cursor is fetched on every call,
		// including from onRestart.
		startManagingCursor(appCursor);

		// Only display list if more than 0 rows. Else, display message
		if (appCursor.getCount() > 0) {
			adapter = new AppListLazyAdapter(mAct, appCursor, list);
			list.setAdapter(adapter);
			list.setVisibility(View.VISIBLE);

		} else {
			textview.setVisibility(View.VISIBLE);
			textview.setText(R.string.NO_CONNECTION_THIRD_PARTY);
		}

		// Make sure everything else is gone
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}

	}

	public boolean isOnline() {
		DLog.i(TAG(), "Checking ONLINE status...");
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		// Requires the ACCESS_NETWORK_STATE permission.
		return (cm.getActiveNetworkInfo() != null && cm
				.getActiveNetworkInfo().isAvailable() && cm
				.getActiveNetworkInfo().isConnected()) ? true : false;
	}

	// ///////////////////////////////////////////////////////////////////

	@Override
	public void onCancel(DialogInterface dialog) {
		DLog.i(TAG(), "onCancel called");

		// The dialog only exists after a task was created or restored, so task is non-null here.
		task.cancel(true);

		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}

		// Exit
		finish();
	}

	@Override
	public void onDestroy() {
		DLog.i(TAG(), "onDestroy called");

		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}

		// cancel the image loader
		if (list.getVisibility() == View.VISIBLE) {
			adapter.imageLoader.stopThread();
			list.setAdapter(null);
		}

		dbHelper.close();
		Global.unregister(this);
		super.onDestroy();
	}

	// ///////////////////////////////////////////////////////////////////

	@Override
	public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
		// Get the item that was clicked
		appCursor.moveToPosition(pos);
		String intentUrl = appCursor.getString(appCursor
				.getColumnIndex("url"));

		Apsalar.event("App clicked on", new Object());

		DLog.i(TAG(), "Sending an intent for: " + intentUrl);
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(intentUrl));
		// The launched activity is cleared from this task when the task is reset.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		startActivity(i);
	}

	// ///////////////////////////////////////////////////////////////////
	@Override
	protected void onStart() {
		super.onStart();
		DLog.i(TAG(), "onStart called");

		// For Flurry analytics
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onResume() {
		super.onResume();
		DLog.i(TAG(), "onResume called");

	}

	@Override
	protected void onPause() {
		super.onPause();
		DLog.i(TAG(), "onPause called");

	}

	// ///////////////////////////////////////////////////////////////////
	@Override
	protected void onStop() {
		super.onStop();
		DLog.i(TAG(), "onStop called");

		// For Flurry analytics
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		DLog.i(TAG(), "onRestart called");
		// Rereads the database and rebuilds the list whenever no task is pending.
		if ((task != null && task.getStatus() == AsyncTask.Status.FINISHED)
				|| task == null) {
			// task completed
			// Grab the data from SQLite and display new parsed data
			displayList();
		}
	}

	// ///////////////////////////////////////////////////////////////////

	@Override
	public Object onRetainNonConfigurationInstance() {
		DLog.i(TAG(), "onRetainNonConfigurationInstance called");
		// We pass the DownloadAndParseXMLAppTask object in order to get the
		// latest mCurrentDialogMessage
		return task;
	}

	// ///////////////////////////////////////////////////////////////////
	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		DLog.i(TAG(), "onSaveInstanceState called");

	}


	// ///////////////////////////////////////////////////////////////////
	// ///////////////////////////////////////////////////////////////////

	class DownloadAndParseXMLAppTask extends AsyncTask<String, Integer, Void> {

		/**
		 * Opened on the background thread and closed in onPostExecute, or in onCancelled for a
		 * cancelled task, separate from the activity's helper.
		 */
		private DBHelper taskDbHelper; 
		
		private final Context mCtx;

		public DownloadAndParseXMLAppTask(Context ctx) {
			mCtx = ctx;
		}

		// Message currently shown in the loading dialog
		private String mCurrentDialogMessage = (String) getResources().getText(
				R.string.Loading___);

		@Override
		protected Void doInBackground(String... urls) {
			DLog.i(TAG(), "Parsing in background, URL = " + urls[0]);
            
			//Start a new DBHelper connection to SQLite
			taskDbHelper = new DBHelper(mCtx);
			taskDbHelper.open();

			// Delete ALL apps when starting a fresh download
			taskDbHelper.deleteAllApps();

			XMLDiscoverAppsHandler dah = new XMLDiscoverAppsHandler(this);

			try {
				//Call createFeed and pass it the dbHelper, which will now be accessed within this inner class (DownloadAndParseXMLAppTask)
				dah.createFeed(taskDbHelper, new URL("http://www.apps.example/android/apps/free_app_magic/get_other_apps.php"));
			} catch (MalformedURLException e) {
				// Only logged; the task still completes and onPostExecute runs.
				DLog.i(TAG(), "URL invalid");
			}

			DLog.i(TAG(), "Returning from doInBackground");

			// Stage 2 marks the download as done.
			publishProgress(2);

			return null;
		}

		/*
		 * Lets other classes (such as the feed handler) report progress.
		 */
		void pubProgress(Integer progress) {
			publishProgress(progress);
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Update the loading dialog message
			String message = (String) getResources().getText(
					R.string.Loading___);

			// All stages currently show the same text; unknown values keep the default.
			switch (progress[0]) {
			case 0:
				message = (String) getResources()
						.getText(R.string.Loading___);
				break;
			case 1:
				message = (String) getResources()
						.getText(R.string.Loading___);
				break;

			case 2:
				message = (String) getResources()
						.getText(R.string.Loading___);
				break;

			}

			mCurrentDialogMessage = message;
			// Needs a listener whose loadingDialog is non-null. Both are set together in fillData
			// and in getVariables.
			mListener.loadingDialog.setMessage(mCurrentDialogMessage);
		}

		/*
		 * Stores a pointer to the activity that shows the progress and the
		 * list.
		 */
		private DiscoverApps mListener;

		/*
		 * Sets the activity that receives progress updates and results.
		 */
		public void setListener(DiscoverApps listener) {
			mListener = listener;
		}

		@Override
		protected void onPostExecute(Void unused) {

			DLog.i(TAG(), "onPostExecute called");

			// Get the data from SQLite and display the list
			taskDbHelper.close();
			// The listener fetches a fresh cursor through its own helper, so this helper can be
			// closed first.
			mListener.displayList();
		}

		@Override
		protected void onCancelled() {
			// A cancelled task never reaches onPostExecute; its helper is closed here instead.
			if (taskDbHelper != null)
				taskDbHelper.close();
		}
	}

}

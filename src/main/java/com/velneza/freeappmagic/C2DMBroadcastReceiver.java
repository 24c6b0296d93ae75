/*
 * Receives C2DM broadcasts and acts on two of them. A push message is shown as a notification that
 * opens LandingActivity. A registration reply is stored and then posted to a web endpoint. Message
 * payloads are JSON whose alert subject and body override resource defaults. A new registration id
 * is saved locally before upload, and the "hasRegisteredAPN" preference is set only when the
 * server answers HTTP 200. Every intent is also forwarded to C2DMBaseReceiver, whatever its
 * action.
 */
package com.velneza.freeappmagic;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.RemoteViews;

import com.velneza.common.tools.Utils;
import com.velneza.freeappmagic.activities.landing.LandingActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The C2DM broadcast receiver.
 */
public class C2DMBroadcastReceiver extends BroadcastReceiver {
	
	public static final String TAG = "C2DMBroadcastReceiver";
	
	/**
	 * Dispatches on the action string. After local handling, the same intent is also passed to
	 * C2DMBaseReceiver.runIntentInService, and the result is set to OK for ordered delivery.
	 */
	@Override
	public final void onReceive(Context context, Intent intent) {
		Log.e(TAG, "onReceive");
		if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
			Utils.DLog.e(TAG, "Registration received");
			handleRegistration(context, intent);
		} else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
			Utils.DLog.e(TAG, "Intent received");
			handleMessage(context, intent);
		} else Utils.DLog.e(TAG, "Other received: " + intent.getAction());
		// Hand the intent on to the C2DM service.
		C2DMBaseReceiver.runIntentInService(context, intent);
		setResult(Activity.RESULT_OK, null /* data */, null /* extra */);
	}

	/**
	 * Builds and posts a notification from a push. The original extras are copied onto the
	 * LandingActivity intent, with the account name stored under the key "account name" with a
	 * space.
	 */
	private void handleMessage(Context context, Intent intent) {
		Utils.DLog.e(TAG, "Message received from " + intent.getStringExtra("account_name"));
		Utils.DLog.e(TAG, "Contents: " + intent.getStringExtra("message"));
		Utils.DLog.e(TAG, "payload: " + intent.getStringExtra("payload"));
		Intent notificationIntent = new Intent(context, LandingActivity.class);
		// Needed because the activity is launched from a notification rather than from an existing
		// activity's context.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		notificationIntent.putExtra("account name", intent.getStringExtra("account_name"));
		notificationIntent.putExtra("message", intent.getStringExtra("message"));
		notificationIntent.putExtra("payload", intent.getStringExtra("payload"));
		// Resource defaults converted to String. They stay in use when the payload cannot be
		// parsed.
		String subject = "" + 
		context.getResources().getText(R.string.SHORT_APP_NAME);
		String body = "" + 
		context.getResources().getText(R.string.LOCAL_REMINDER_MESSAGE_ANDROID);
		// Expects a payload shaped like {"alert":{"subject":...,"body":...}}. Any failure,
		// including a null or malformed payload, is caught. Subject is assigned before body is
		// read, so a payload that has a subject but no "body" shows the pushed subject with the
		// default body.
		try {
			JSONObject object = new JSONObject(intent.getStringExtra("payload"));
            JSONObject alert = object.getJSONObject("alert");
            subject = alert.getString("subject");
            body = alert.getString("body");
            Log.e(TAG, "object: " + object);
            Log.e(TAG, "alert: " + alert);
            Log.e(TAG, "subject: " + subject);
            Log.e(TAG, "body: " + body);
		} catch (Throwable e) {
			Log.e(TAG, "Problem parsing JSON in push");
			e.printStackTrace();
		}
		Notification mNotification = new Notification();
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras. Tapping therefore opens LandingActivity with the latest push's data.
        mNotification.contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mNotification.defaults = Notification.DEFAULT_ALL;
        mNotification.tickerText = subject;
        mNotification.icon = R.drawable.icon;
        mNotification.when = System.currentTimeMillis();
        // Custom layout showing the icon and the body text, while the ticker shows the subject.
        mNotification.contentView = new RemoteViews(context.getPackageName(), R.layout.contentview);
        mNotification.contentView.setImageViewResource(R.id.contentview_image, R.drawable.icon);
        mNotification.contentView.setTextViewText(R.id.contentview_text, body);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Fixed id 0, so each new push replaces the previous notification instead of adding
        // another.
        nm.notify(0, mNotification);
		return;
	}

	/**
	 * Handles three exclusive cases, checked in order: error, unregistered, and new id. An intent
	 * carrying an error is treated as a failure even if it also has a registration_id.
	 */
	private void handleRegistration(final Context context, Intent intent) {
		Log.e(TAG, "Handle registration");
		String registration = intent.getStringExtra("registration_id");
		if (intent.getStringExtra("error") != null) {
		    // Registration failed.
			Log.d(TAG, "registration failed");
			String error = intent.getStringExtra("error");
			Log.e(TAG, "registration error: " + error);
			// Known error codes are only logged; nothing is retried or stored.
			if(error.equals("SERVICE_NOT_AVAILABLE")){
				Log.d(TAG, "SERVICE_NOT_AVAILABLE");
			}else if(error.equals("ACCOUNT_MISSING")){
				Log.d(TAG, "ACCOUNT_MISSING");
			}else if(error.equals("AUTHENTICATION_FAILED")){
				Log.d(TAG, "AUTHENTICATION_FAILED");
			}else if(error.equals("TOO_MANY_REGISTRATIONS")){
				Log.d(TAG, "TOO_MANY_REGISTRATIONS");
			}else if(error.equals("INVALID_SENDER")){
				Log.d(TAG, "INVALID_SENDER");
			}else if(error.equals("PHONE_REGISTRATION_ERROR")){
				Log.d(TAG, "PHONE_REGISTRATION_ERROR");
			}
		} else if (intent.getStringExtra("unregistered") != null) {
            Log.d(TAG,"unregistered");
		    // Unregistration done
		}else if(registration != null){
			Log.d(TAG, registration);
		    // Saved under "c2dmPref"/"registrationKey" before the upload, so the id is kept even
		    // if sending it fails.
		    SharedPreferences settings = context.getSharedPreferences("c2dmPref", Context.MODE_PRIVATE);
		    SharedPreferences.Editor editor = settings.edit();
		    editor.putString("registrationKey", registration);
		    editor.commit();
			// Send the registration ID to the server.
		    try {
		    	// Version falls back to "" on lookup failure. The package-name lookup below is not
		    	// guarded, so its failure aborts the whole upload through the outer catch.
		    	String version = "";
		    	try { version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName; }
		    	catch(Exception e) { e.printStackTrace(); }
		        String app = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
		        // Construct data
		        String data = URLEncoder.encode("app", "UTF-8") + "=" + URLEncoder.encode(app, "UTF-8");
		        data += "&" + URLEncoder.encode("version", "UTF-8") + "=" + URLEncoder.encode(version, "UTF-8");
		        data += "&" + URLEncoder.encode("country", "UTF-8") + "=" + URLEncoder.encode(Locale.getDefault().getCountry(), "UTF-8");
		        data += "&" + URLEncoder.encode("language", "UTF-8") + "=" + URLEncoder.encode(Locale.getDefault().getLanguage(), "UTF-8");
		        data += "&" + URLEncoder.encode("token", "UTF-8") + "=" + URLEncoder.encode(registration, "UTF-8");
		        data += "&" + URLEncoder.encode("udid", "UTF-8") + "=" + URLEncoder.encode(Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID), "UTF-8");
		        // Send data
        	    Log.e(TAG, "DATA:" + data);
		        URL url = new URL("https://www.appvendor.example/android/register_token.php");
		        URLConnection conn = url.openConnection();
		        // Enabling output on an HTTP connection makes the request a POST of the form data.
		        conn.setDoOutput(true);
		        OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
		        wr.write(data);
		        wr.flush();
		        // Get the response
		        BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
		        String line;
		        while ((line = rd.readLine()) != null) {
              	    Log.e(TAG, "Response: " + line);
		        }
		        wr.close();
		        rd.close();
		        // The cast relies on the URL being http or https.
		        int status = ((HttpURLConnection)conn).getResponseCode();
		        if (status == HttpURLConnection.HTTP_OK){
				    // The flag lives in the default shared preferences, a different file from
				    // "c2dmPref", and is written only on HTTP 200.
				    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				    SharedPreferences.Editor mPrefsEdit = prefs.edit();
				    mPrefsEdit.putBoolean("hasRegisteredAPN",true);
				    mPrefsEdit.commit();
		        } 
		        else Utils.DLog.e(TAG,"Server returned response code:"+ status);
		    } catch (Throwable ex) {
		    	Log.e(TAG, "Registration with MS failed");
		    	ex.printStackTrace();
		    }
		}
	}

}

/*
 * Reports an app open to a statistics server off the main thread and hands the server's reply to a
 * delegate. registerAppOpen builds the task with a default RegisterAppOpenDelegate and starts it.
 * doInBackground gathers values from RegisterAppOpenStatistics, form-encodes them with
 * hashmapToPostString, POSTs them, and parses the JSON reply into a string map. Any throwable
 * along the way turns into a map holding only an errorString stack trace. onPostExecute runs on
 * the main thread and routes the map to handleResult or handleFailure depending on whether
 * errorString is present.
 */
package com.velneza.common.feedback;

import android.content.Context;
import android.os.AsyncTask;

import com.velneza.common.tools.Utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class RegisterAppOpen extends AsyncTask<Object, Integer, HashMap<String,String>>
{
	public static final String urlString = "https://www.stats-server.example/android/apps/free_app_magic/register_app_open.php";
	private RegisterAppOpenDelegate delegate;
	private Context context;
	
	public RegisterAppOpen(Context context, RegisterAppOpenDelegate delegate)
	{
		this.delegate = delegate;
		this.context = context;
	}
	
	public static void registerAppOpen(Context context) 
	{
		// Start an async task which reports this app open to the reporting server
		new RegisterAppOpen(context, new RegisterAppOpenDelegate()).execute();
	}
	
	public  String hashmapToPostString(HashMap<String,String> postValues) 
	{
		String postString;
		postString = "a=1"; // Add a redundant field so that it's safe to append more parameters
				           // with & without worrying if it's the first one or not
		
	    for (String key : postValues.keySet()) 
	    {
	    	String value = postValues.get(key);
	    	// Only the value is URL-encoded; for example {os=19} yields "a=1&os=19". HashMap
	    	// iteration order is unspecified, so parameter order can vary between calls.
	    	postString += "&" + key + "=" + URLEncoder.encode(value);	    	
	    }
	    return postString;
	}
	
	public static String TAG() { return "RegisterAppOpen"; };
	
	protected HashMap<String,String> doInBackground(Object... args) 
	{
		HttpURLConnection conn;
		Utils.DLog.i(TAG(), "RegisterAppOpen thread running");
		String jsonString; // Receive the jsonRepresentation as a string so we can log it
		HashMap<String,String> dictionary; // We fill this with values out of the jsonResponse. It may contain an 'errorString' if the network call failed
		try
		{

			URL url = new URL(urlString);
			
			conn = (HttpURLConnection)url.openConnection();
			conn.setReadTimeout(10000 /* milliseconds */);
			conn.setConnectTimeout(15000 /* milliseconds */);
			conn.setDoInput(true);
		
			HashMap<String,String> parameters = RegisterAppOpenStatistics.statistics(context);
			
			String postString = hashmapToPostString(parameters);

			// writeBytes emits one byte per char, so this byte count matches the body whenever it
			// is ASCII, as URL-encoded values are.
			conn.setRequestProperty("Content-Length", "" + postString.getBytes().length);
			conn.setRequestProperty("Content-Language", "en-US");
			conn.setRequestMethod("POST");

			Utils.DLog.e(TAG(), TAG() + "REGISTER APP OPEN POST STRING: " + urlString + postString);
			
			conn.setDoOutput(true);
						
			DataOutputStream wr = new DataOutputStream (
					conn.getOutputStream ());
			wr.writeBytes (postString);
			wr.flush ();
			wr.close ();
			
			// A non-200 status only logs the first line of the error body; execution then goes on
			// to read the normal input stream, and any exception raised there is caught below.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				BufferedReader in = new BufferedReader(new InputStreamReader(conn.getErrorStream(), "UTF-8")); ;
				String readLine = in.readLine();
				in.close();
				Utils.DLog.e(TAG(), "Server Error Response received: " + readLine);
			}
			
			InputStream stream = conn.getInputStream();

			BufferedReader reader;
			reader = new BufferedReader(new InputStreamReader(stream));
			StringBuffer buffer = new StringBuffer();
			String line = "";
			while ((line = reader.readLine()) != null) 
			{
				// Lines are rejoined with carriage returns, which JSONObject treats as whitespace,
				// so parsing is unaffected.
				buffer.append(line).append('\r');
			}
			reader.close();
			jsonString = buffer.toString();
			Utils.DLog.i(TAG(), "######HTTP RESPONSE:" + jsonString);
			dictionary = new HashMap<String,String>();
			JSONObject jsonData = new JSONObject(jsonString);
			Iterator<String> it = jsonData.keys();
			while (it.hasNext())
			{
				String theKey = it.next();
				// Every value must be a JSON string: a number, boolean or nested object makes this
				// cast throw, and the whole call then takes the failure path.
				String theValue = (String)jsonData.get(theKey);
				dictionary.put(theKey, theValue);
			}
		}
		catch (Throwable t)
		{
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			t.printStackTrace(pw);
			String errorString = sw.toString();
			
			// A fresh map replaces anything filled before the exception, so a failure result
			// carries only the stack trace.
			dictionary = new HashMap<String,String>();
			dictionary.put("errorString", errorString);
			
		}
		return dictionary;
	}
	
	@SuppressWarnings({"unchecked"})
	public void onPostExecute(HashMap<String,String> dictionary) 
	{
		// The map is never null because both paths in doInBackground create one; a reply whose own
		// JSON contains an errorString key is also routed to handleFailure.
		if (dictionary.get("errorString") == null)
		{
			delegate.handleResult(context, dictionary);
		}
		else
		{
			delegate.handleFailure(context, dictionary.get("errorString"));
		}
	}
	
}

/*
 * Downloads and parses the present feed off the main thread on behalf of AppData. doInBackground
 * hands the URL to a JsonParser built with this task and returns the parser's list. Each caught
 * exception inserts an entry flagged mError at index 0, which AppData.taskEnd tests first. The
 * list reaches taskEnd through onPostExecute or onCancelled, but only while a listener is set.
 */
package com.velneza.common.appdata;

import android.os.AsyncTask;

import com.velneza.common.tools.UserException;
import com.velneza.common.tools.Utils.DLog;
import com.velneza.freeappmagic.MyApp;
import com.velneza.freeappmagic.R;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;

public class DownloadAndParseJsonAppTask extends AsyncTask<String, Integer, ArrayList<JsonData>> {

    private static final String TAG = "com.velneza.common.appdata.DownloadAndParseJsonAppTask";

    private JsonParser mJsonParser;
    private AppData mListener;

    public interface DownloadAndParseJsonInterface {
        void taskEnd(ArrayList<JsonData> result);
    }

    @Override
    protected ArrayList<JsonData> doInBackground(String... strings) {
        DLog.i(TAG, "Parsing in background, URL = "+strings[0]);
        // The list returned below is the parser's own mArrayJsonData, including any entries parsed
        // before a failure.
        mJsonParser = new JsonParser(this);
        try {
            mJsonParser.downloadAndParse(new URL(strings[0]));
        } catch (MalformedURLException e) {
            DLog.i(TAG, "MalformedURLException caught");
            DLog.e(TAG, "URL invalid");
            // Inserted at the front rather than appended, so entries already parsed stay and
            // AppData sees the failure at index 0.
            mJsonParser.mArrayJsonData.add(0, new JsonData());
            mJsonParser.mArrayJsonData.get(0).mError = true;
            // The message text is set only when a listener is attached. The UserException path
            // below leaves mErrorMsg null.
            if (mListener!=null)
                mJsonParser.mArrayJsonData.get(0).mErrorMsg = (String) MyApp.getContext().getResources().getText(R.string.NO_CONNECTION_US_FETCHING);
        } catch (UserException e) {
            DLog.i(TAG, "UserException caught");
            mJsonParser.mArrayJsonData.add(0, new JsonData());
            mJsonParser.mArrayJsonData.get(0).mError = true;
        } catch (IOException e) {
            DLog.e(TAG, "IOException caught");
            e.printStackTrace();
            mJsonParser.mArrayJsonData.add(0, new JsonData());
            mJsonParser.mArrayJsonData.get(0).mError = true;
            if (mListener != null)
                mJsonParser.mArrayJsonData.get(0).mErrorMsg = (String) MyApp.getContext().getResources().getText(R.string.NO_CONNECTION_US_FETCHING);
        } catch (JSONException e) {
            DLog.e(TAG, "JSONException caught");
            e.printStackTrace();
            mJsonParser.mArrayJsonData.add(0, new JsonData());
            mJsonParser.mArrayJsonData.get(0).mError = true;
            if (mListener!=null)
                mJsonParser.mArrayJsonData.get(0).mErrorMsg = (String) MyApp.getContext().getResources().getText(R.string.NO_CONNECTION_US_FETCHING);
        }
        DLog.i(TAG, "Returning from doInBackground");
        publishProgress(2);
        return mJsonParser.mArrayJsonData;
    }

    /**
     * Package-private, so classes in this package can pass a progress stage to the main thread
     * through publishProgress.
     */
    void pubProgress(Integer progress) {
        publishProgress(progress);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        CharSequence text = (mListener != null) ?
                (MyApp.getContext().getText(R.string.Loading___) ) : "";
        switch (values[0]) {
            case 0: if (mListener != null) text = (MyApp.getContext().getText(R.string.Loading___)); break;

            case 1: if (mListener != null) text = (MyApp.getContext().getText(R.string.Loading___)); break;

            case 2: if (mListener != null) text = (MyApp.getContext().getText(R.string.Loading___)); break;
        }
    }

    public void setListener(AppData app) {
        mListener = app;
    }

    @Override
    protected void onPostExecute(ArrayList<JsonData> jsonDataArrayList) {
        DLog.i(TAG, "onPostExecute called");
        // A null listener means iCancelRequests has detached this task, so its result is dropped.
        if (mListener != null) {
            mListener.taskEnd(jsonDataArrayList);
        }

    }

    @Override
    protected void onCancelled(ArrayList<JsonData> jsonDataArrayList) {
        DLog.i(TAG, "onCancelled called");
        if (mListener != null)
            mListener.taskEnd(jsonDataArrayList);
    }


}

/*
 * Runs the same download and parse flow as DownloadAndParseJsonAppTask, but hands the result to
 * AlarmService.taskServiceEnd and takes its error texts from the service's resources. Progress
 * calls are accepted and ignored.
 */
package com.velneza.common.appdata;

import android.os.AsyncTask;

import com.velneza.common.tools.UserException;
import com.velneza.common.tools.Utils.DLog;
import com.velneza.freeappmagic.R;
import com.velneza.freeappmagic.services.AlarmService;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;

public class DownloadAndParseJsonServiceTask extends AsyncTask<String, Integer, ArrayList<JsonData>> {

    private static final String TAG = "com.velneza.common.appdata.DownloadAndParseJsonServiceTask";

    private JsonParser mJsonParser;
    private AlarmService mAlarmServiceListener;

    public interface DownloadAndParseJsonServiceInterface {
        void taskServiceEnd(ArrayList<JsonData> result);
    }

    @Override
    protected ArrayList<JsonData> doInBackground(String... strings) {
        DLog.i(TAG, "Parsing in background, URL = "+strings[0]);
        mJsonParser = new JsonParser(this);
        try {
            mJsonParser.downloadAndParse(new URL(strings[0]));
        } catch (MalformedURLException e) {
            DLog.i(TAG, "MalformedURLException caught");
            DLog.e(TAG, "URL invalid");
            mJsonParser.mArrayJsonData.add(0, new JsonData());
            mJsonParser.mArrayJsonData.get(0).mError = true;
            // The service's own resources supply the message. With no service set, mErrorMsg stays
            // null, as it does on the UserException path.
            if (mAlarmServiceListener!=null)
                mJsonParser.mArrayJsonData.get(0).mErrorMsg = (String) mAlarmServiceListener.getResources().getText(R.string.NO_CONNECTION_US_FETCHING);
        } catch (UserException e) {
            DLog.i(TAG, "UserException caught");
            mJsonParser.mArrayJsonData.add(0, new JsonData());
            mJsonParser.mArrayJsonData.get(0).mError = true;
        } catch (IOException e) {
            DLog.e(TAG, "IOException caught");
            e.printStackTrace();
            mJsonParser.mArrayJsonData.add(0, new JsonData());
            mJsonParser.mArrayJsonData.get(0).mError = true;
            if (mAlarmServiceListener != null)
                mJsonParser.mArrayJsonData.get(0).mErrorMsg = (String) mAlarmServiceListener.getResources().getText(R.string.NO_CONNECTION_US_FETCHING);
        } catch (JSONException e) {
            DLog.e(TAG, "JSONException caught");
            e.printStackTrace();
            mJsonParser.mArrayJsonData.add(0, new JsonData());
            mJsonParser.mArrayJsonData.get(0).mError = true;
            if (mAlarmServiceListener!=null)
                mJsonParser.mArrayJsonData.get(0).mErrorMsg = (String) mAlarmServiceListener.getResources().getText(R.string.NO_CONNECTION_US_FETCHING);
        }
        DLog.i(TAG, "Returning from doInBackground");
        // Unlike the app task, no final progress stage is published before returning.
        return mJsonParser.mArrayJsonData;
    }

    /**
     * Empty, so any progress stage passed here is dropped.
     */
    void pubProgress(Integer progress) { }

    @Override
    protected void onProgressUpdate(Integer... values) { }

    public void setListener(AlarmService svc) {
        mAlarmServiceListener = svc;
    }

    @Override
    protected void onPostExecute(ArrayList<JsonData> jsonDataArrayList) {
        DLog.i(TAG, "onPostExecute called");

        // setListener must be called before execute, because both callbacks call the service
        // without a null check. A cancelled task still reports its list here.
        mAlarmServiceListener.taskServiceEnd(jsonDataArrayList);

    }

    @Override
    protected void onCancelled(ArrayList<JsonData> jsonDataArrayList) {
        DLog.i(TAG, "onCancelled called");
        mAlarmServiceListener.taskServiceEnd(jsonDataArrayList);
    }


}

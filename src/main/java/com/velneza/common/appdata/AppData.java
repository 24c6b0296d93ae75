/*
 * Keeps the downloaded present data as one SharedPreferences file per day or bonus slot and hands
 * it back as strings. update() builds a query URL and starts a DownloadAndParseJsonAppTask with
 * this singleton as its listener. taskEnd checks the parsed list, writes each entry through
 * saveJson, and then tells the landing screen there is new data. Readiness is judged by
 * iCacheState from the appId stored for yesterday, today, tomorrow and the three bonus slots. The
 * shared state is the static instance, its current task in mTask, and the static lastLoadTime that
 * throttles reloads, while clear removes files no longer needed before each download.
 */
package com.velneza.common.appdata;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import com.velneza.common.tools.Utils.DLog;
import com.velneza.freeappmagic.Global;
import com.velneza.freeappmagic.MSDate;
import com.velneza.freeappmagic.MyApp;
import com.velneza.freeappmagic.activities.landing.LandingActivity;

import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class AppData implements DownloadAndParseJsonAppTask.DownloadAndParseJsonInterface {

    //*****************************************************************************
    // instance pattern

    final static public AppData self = new AppData();
    /**
     * Latest download task. iUpdate replaces it on every download it starts, and iCancelRequests
     * detaches and cancels it.
     */
    private DownloadAndParseJsonAppTask mTask;
    /**
     * Minimum gap in milliseconds between downloads once data exists; iUpdate measures it from
     * lastLoadTime.
     */
    public static final long RATELIMIT = 1000;

    /**
     * Starts at 0, so the first call passes the rate check. It is set only after a successful
     * taskEnd, so a failed download never delays the next attempt.
     */
    private static long lastLoadTime;

    //*****************************************************************************
    // static vars
    final public static String DATA_URL = "https://www.appmaker.example/android/apps/free_app_magic/get_all_app_data.php";

    //*****************************************************************************
    // utils
    public static String dataURLWithArguments() {
        // The query is built by plain concatenation: size is the one value passed through
        // URLEncoder, and deviceDimensions is called once for width and again for height.
        Locale loc=Locale.getDefault();
        Context context=MyApp.getContext();
        String dataURL=DATA_URL;
        dataURL+="?date="+MSDate.FAMDateString();
        dataURL+="&app="+"com.velneza.freeappmagic";
        dataURL+="&version="+Global.getVersion(context);
        dataURL+="&versionCode="+Global.getVersion(context);
        dataURL+="&lang="+loc.getLanguage();
        dataURL+="&locale="+loc.toString();
        // Sends the Settings.Secure ANDROID_ID as the udid parameter.
        dataURL+="&udid="+Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        dataURL+="&size="+ URLEncoder.encode(Global.deviceSize(context));
        dataURL+="&density="+Global.getDensity(context);
        dataURL+="&currency="+NumberFormat.getInstance().getCurrency();
        dataURL+="&apiLevel="+ Build.VERSION.SDK_INT;
        dataURL+="&width="+Global.deviceDimensions(context).x;
        dataURL+="&height="+Global.deviceDimensions(context).y;
        DLog.v("Global", "dataURL:" + dataURL);

        return dataURL;
    }

    //*****************************************************************************
    // Constructor
    private AppData() {
    }

    //*****************************************************************************
    // debug log TAG
    final public static String TAG() { return "APPDATA"; }

    //*****************************************************************************
    // deleting stuff
    public void clearOld() {
        // Keeps the files listed in clear; clearAll passes true instead and removes every
        // appPrefNew file.
        self.clear(false);
    }

    //*****************************************************************************
    // deleting stuff
    public void clearAll() {
        self.clear(true);
    }

    //*****************************************************************************
    // deleting stuff
    public void clear(boolean reset) {
        // Removes the appPrefNew* files: all of them on reset, otherwise those no page shows any
        // more. Kept: the days -4..1, the three bonus apps and AlarmService's "appPrefNew1", whose
        // stored present must survive the update that AlarmService starts before its download.
        Context context = MyApp.getContext();
        // Names are stored without the .xml suffix, the same form getSharedPreferences takes and
        // the form compared against the listed files below.
        ArrayList<String> keep = new ArrayList<String>();
        for (int k = -4; k <= 1; k++)
            keep.add("appPrefNew" + MSDate.FAMDateString(k));
        for (int n = 1; n <= 3; n++)
            keep.add("appPrefNewbonus" + n);
        keep.add("appPrefNew1");

        java.io.File dir = new java.io.File(context.getApplicationInfo().dataDir, "shared_prefs");
        String[] files = dir.list();
        // dir.list() returns null when the directory does not exist or cannot be read, and then
        // there is nothing to remove.
        if (files == null)
            return;
        for (String file : files) {
            if (!file.startsWith("appPrefNew") || !file.endsWith(".xml"))
                continue;
            // Strips the suffix, so appPrefNewbonus2.xml gives appPrefNewbonus2, which matches a
            // kept name.
            String name = file.substring(0, file.length() - ".xml".length());
            if (!reset && keep.contains(name))
                continue;
            DLog.i(TAG(), TAG() + " clear removing " + name);
            // Clearing through an editor first empties the copy that getSharedPreferences keeps in
            // memory for the process. Deleting only the file would leave those values readable.
            context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
            new java.io.File(dir, file).delete();
        }
    }

    //*****************************************************************************
    // canceling http requests
    public static void cancelRequests() {
        self.iCancelRequests();
    }
    /**
     * Clears the listener before cancelling, so the old task's onCancelled or onPostExecute no
     * longer reaches taskEnd. cancel(false) does not interrupt a download already running; it
     * finishes in the background and its result is dropped.
     */
    private void iCancelRequests() {
        if (mTask!=null) {
            mTask.setListener(null);
            mTask.cancel(false);
        }
    }

    //*****************************************************************************
    // validation
    public static boolean hasDataFull() {
        return self.iCacheState() == CACHESTATE.CACHESTATE_VALID;
    }

    public static boolean hasDataPartialOrFull() {
        return self.iCacheState() == CACHESTATE.CACHESTATE_VALID || self.iCacheState()== CACHESTATE.CACHESTATE_PARTIAL;
    }

    public static CACHESTATE cacheState() {
        return self.iCacheState();
    }

    private String ns(String s) {
        return (s==null) ? "" : s;
    }

    /**
     * Each slot is judged by its stored appId. A missing key reads as the default "0", whose
     * length 1 fails the length>3 test, so an unwritten file counts as absent.
     */
    public CACHESTATE iCacheState() {
        // Passing the date string through Integer.parseInt removes leading zeros, and throws
        // NumberFormatException if the string is not numeric; today's key is used as FAMDateString
        // returns it.
        String presentIDYesterday=get(""+Integer.parseInt(MSDate.FAMDateString(-1)), "appId");
        String presentIDToday=get(MSDate.FAMDateString(), "appId");
        String presentIDTomorrow=get(""+Integer.parseInt(MSDate.FAMDateString(+1)), "appId");

        String presentIDBonus1st=get(1, "appId");
        String presentIDBonus2nd=get(2, "appId");
        String presentIDBonus3rd=get(3, "appId");

        // VALID needs all six slots; PARTIAL needs only yesterday and today. For example,
        // yesterday and today set but bonus 2 empty gives PARTIAL.
        if (   presentIDYesterday!=null && presentIDYesterday.length()>3
            && presentIDToday!=null && presentIDToday.length()>3
            && presentIDTomorrow!=null && presentIDTomorrow.length()>3
            && presentIDBonus1st!=null && presentIDBonus1st.length()>3
            && presentIDBonus2nd!=null && presentIDBonus2nd.length()>3
            && presentIDBonus3rd!=null && presentIDBonus3rd.length()>3 )
        {
            return CACHESTATE.CACHESTATE_VALID;
        }
        else
        if (   presentIDYesterday!=null && presentIDYesterday.length()>3
            && presentIDToday!=null && presentIDToday.length()>3 )
        {
            return CACHESTATE.CACHESTATE_PARTIAL;
        }
        else{
            return CACHESTATE.CACHESTATE_INVALID;
        }
    }

    enum CACHESTATE {
        CACHESTATE_INVALID,
        CACHESTATE_PARTIAL,
        CACHESTATE_VALID
    }

    //*****************************************************************************
    // method to update from the web
    public static void update() {
        self.iUpdate();
    }
    public void iUpdate() {

        // Runs when no usable data exists, or when at least RATELIMIT ms have passed since the
        // last successful load. With lastLoadTime 5000 and data cached, a call at 5600 does
        // nothing and a call at 6000 starts a download.
        if (!hasDataPartialOrFull() || System.currentTimeMillis()>=lastLoadTime+RATELIMIT) {
            // Old files are cleared before the previous task is cancelled and a new one starts.
            // The kept days and bonus slots remain, so the cache state does not drop while the new
            // download runs.
            self.clearOld();
            cancelRequests(); // first cancel open requests

            //download...
            mTask=new DownloadAndParseJsonAppTask();
            // Set before execute, because the finished task delivers its result only to a listener
            // it holds.
            mTask.setListener(this);
            String dataURL=dataURLWithArguments();
            DLog.e(TAG(), TAG() + "AppData calling " + dataURL);
            mTask.execute(dataURL);
        }
    }


    /**
     * Runs on the main thread, called from the task's onPostExecute or onCancelled.
     */
    @Override
    public void taskEnd(ArrayList<JsonData> result) {
    DLog.e(TAG(), TAG() + "taskEnd. Data:" + result);

        // Every caught failure in the task puts an entry flagged mError at index 0, which this
        // check catches. A list with fewer than three entries also counts as failure, and then
        // none of its entries are written.
        if (result == null || result.size() < 3 || result.get(0).mError) {
            DLog.e(TAG(), TAG() + "taskEnd - no data - symtom of some previous failure, probably connection or JSON parsing");
            fail();
        }
        else {
            DLog.e(TAG(), TAG() + "taskEnd - initial validation ok");
            saveJson(result);
            // commit
            if (hasDataPartialOrFull()) {
                DLog.e(TAG(), TAG() + " taskEnd - has data");
                // there is data ok
                Global.popToRoot(null);
                LandingActivity.newData();
                // Stamped only here, so the rate limit in iUpdate counts from the last successful
                // load.
                lastLoadTime=System.currentTimeMillis();
            } else {
                // there isn't
                DLog.e(TAG(), TAG() + " taskEnd - invalid data");
                fail();
            }
        }
    }

    /**
     * Shows the no-connection screen only when nothing usable is cached; otherwise the older data
     * stays on screen. The closing cancelRequests detaches the listener from mTask.
     */
    private void fail() {
        if (!hasDataPartialOrFull()) {
            LandingActivity.noConnection();
        }
        cancelRequests();
    }

    //*****************************************************************************
    // Writing json to SharedPreferences files

    private void saveJson(ArrayList<JsonData> result) {

        Context context = MyApp.getContext();

        for (JsonData datum : result) {
            String dateString = datum.mDateString;
            int presentNo = datum.mPresentNumber;
            SharedPreferences appDataPref;

            String prefName;
            // An entry whose mDateString is "bonus" goes to appPrefNewbonus plus its present
            // number, and any other entry to appPrefNew plus its date string. These are the same
            // names that iGet and clear build.
            if (dateString.equals("bonus"))
                prefName="appPrefNewbonus"+presentNo;
            else
                prefName="appPrefNew"+dateString;
            DLog.e("AppData", "AppData saveJson(...) writing to:" + prefName);
            appDataPref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);

            SharedPreferences.Editor edit = appDataPref.edit();
            edit.putString("appId", datum.mApplicationID);
            edit.putString("surpriseID", datum.mSurpriseID);
            edit.putString("appTitle", datum.mTitle);
            edit.putString("appDev", datum.mDeveloper);
            edit.putString("appDesc", datum.mDescription);
            edit.putString("appWhyWeLikeIt", datum.mWhyWeLikeIt);
            // Numbers are stored as strings so iGetInternal can read them with getString; a price
            // of 1.99 is stored as "1.99".
            edit.putString("appCurPrice", "" + Double.toString(datum.mCurrentPrice));
            edit.putString("appOrigPrice", "" + Double.toString(datum.mOriginalPrice));
            edit.putString("appIconURL", "" + datum.mIconURL);
            edit.putString("appLargeIconURL", "" + datum.mLargeIconURL);
            edit.putString("appUserRating", "" + Double.toString(datum.mUserRating));
            edit.putString("appRatingCount", "" + datum.mUserRatingCount);
            edit.putString("appFacebookLikes", "" + datum.mFacebookLikes);
            edit.putString("appLink", datum.mLink);
            edit.putString("appPresentNo", "" + datum.mPresentNumber);
            // Every portrait screenshot is written, and a null array throws NullPointerException.
            // A screenshot with no landscape flag is stored as not landscape.
            for (int i = 0; i < datum.mScreenshots.length; i++) {
                edit.putString("appScreenshot" + i, datum.mScreenshots[i]);
                if (i>=datum.mScreenshotsLandscape.length)
                    edit.putString("appScreenshotLand" + i, "false");
                else
                    edit.putString("appScreenshotLand" + i, datum.mScreenshotsLandscape[i]);
            }
            // The count is the only value saved as an int, and iGetInternal reaches it through its
            // getInt fallback.
            edit.putInt("appScreenshotCount", datum.mScreenshots.length);

            DLog.e(TAG(), TAG() + "saving lastModified to preferences:" + datum.mLastModified);
            edit.putString("appLastModified", "" + datum.mLastModified);
            // commit writes synchronously, so the files are complete when taskEnd reads the cache
            // state right afterwards.
            edit.commit();
        }

        Global.popToRoot(null);

    }

    public boolean ready() {
        return true;
    }

    //*****************************************************************************
    // reading from SharedPreferences
    public static String get(int bonusNumber, String what) {
        return self.iGet(bonusNumber, what);
    }
    public static String get(String dateString, String what) {
        return self.iGet(dateString, what);
    }
    public String iGet(int bonusNumber, String what) {
        // default values returned, not quite optimal...
        return iGetInternal("appPrefNewbonus"+bonusNumber, what);
    }
    public String iGet(String dateString, String what) {
        // default values returned, not quite optimal...
        return iGetInternal("appPrefNew"+dateString, what);
    }
    /**
     * Missing keys come back as "0". For appScreenshotCount, saved with putInt, getString and
     * getFloat both throw ClassCastException, and getInt then gives, say, 4, returned as "4". A
     * value of any other type ends in the rethrown ClassCastException.
     */
    private String iGetInternal(String prefName, String what)
    {
        SharedPreferences appDataPref;
        appDataPref = MyApp.getContext().getSharedPreferences(
                prefName, Context.MODE_PRIVATE);

        // value may have been stored as string, float or int
        String s="";
        try { s=appDataPref.getString(what, "0"); }
        catch (ClassCastException e0) {
            try { s=""+appDataPref.getFloat(what, 0); }
            catch (ClassCastException e1) {
                try { s=""+appDataPref.getInt(what, 0); }
                catch (ClassCastException e2) {
                    throw e2;
                }
            }
        }
        return s;
    }

    //*****************************************************************************
    // screenshot-urls
    public static String[] getScreenshotUrlStrings(String date) {
        return self.iGetScreenshotUrlStrings(date);
    }
    private String[] iGetScreenshotUrlStrings(String date) {
        // With no saved file, the count reads as "0" and the result is an empty array. The
        // screenshot keys read here are the ones saveJson writes.
        int scCount=Integer.parseInt(get(date, "appScreenshotCount"));
        String[] urls=new String[scCount];
        for (int i=0;i<scCount;i++) {
            urls[i]=get(date, "appScreenshot"+i);
        }
        return urls;
    }

    public static boolean[] getScreenshotOrientations(String date) {
        return self.iGetScreenshotOrientations(date);
    }
    private boolean[] iGetScreenshotOrientations(String date) {
        int scCount=Integer.parseInt(get(date, "appScreenshotCount"));
        boolean[] landscape=new boolean[scCount];
        for (int i=0;i<scCount;i++) {
            // A stored "true" gives true; "false", a missing key's "0" or anything else gives
            // false.
            landscape[i]=Boolean.parseBoolean(get(date, "appScreenshotLand"+i));
        }
        return landscape;
    }

}

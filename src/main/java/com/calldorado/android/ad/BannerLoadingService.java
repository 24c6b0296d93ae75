/*
 * A service that takes start intents carrying call details and, for each one with extras, chooses
 * one of three paths. If the object from u2bb.ˊ(...).ˋ() fails a two-part test, it opens a result
 * activity directly through startResultActivity. Otherwise, if u207f.ˋ(this) holds, it builds a
 * u1428 from the intent. Failing that, it first runs an iF task and builds the u1428 in that
 * task's callback. Bound clients reach the service through LocalBinder and can park a cON instance
 * in it with setAdLoader, getAdLoader and clearAdLoader.
 */
package com.calldorado.android.ad;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import c.Aux;
import c.cON;
import c.iF;
import c.u1428;
import c.u207f;
import c.u2bb;
import c.u2cb;

import com.calldorado.android.ui.AfterCallActivity;
import com.calldorado.android.ui.NoResultActivity;
import com.calldorado.android.ui.ResultActivity;

/**
 *  BannerLoadingService.java
 *  
 *  This acts as an intermediate
 *  For starting either a banner or result activity.
 *
 */
public class BannerLoadingService extends Service {

    private static final String TAG = BannerLoadingService.class.getSimpleName();

	/**
	 * Created once per service instance, so every onBind call returns this same binder whatever
	 * intent the client binds with.
	 */
	private final LocalBinder binder = new LocalBinder();

    /**
     * Null until setAdLoader is called and again after clearAdLoader. Within this class only
     * getAdLoader reads it.
     */
    private cON adLoader;


    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        Aux.ˊ(TAG, "Start id: " + startId);
        // Intents without extras are ignored, including the null intent the system may redeliver
        // when it restarts a START_STICKY service.
        if (intent != null && intent.getExtras() != null) {
            
            // The direct path is taken when ᴵ() returns false or ˏ() returns true. The same ˏ()
            // value is later copied into the postLoading extra, so on this path postLoading can be
            // true.
            if (!u2bb.ˊ(getApplicationContext()).ˋ().ᴵ() || u2bb.ˊ(getApplicationContext()).ˋ().ˏ()) {
                Aux.ˊ(TAG, "Banner loading is post ui or user is premium");
                startResultActivity(intent);
            } else if(u207f.ˋ(this)) {
                new u1428(getApplicationContext(), intent);
            }  else if(!u207f.ˋ(this)) {
                // The callback captures the final intent. It builds the u1428 whether success is
                // true or false, and calls ˎ(true) only when success is false.
                new iF(this, new u2cb() {
                    @Override
                    public void ˊ(boolean success) {
                        new u1428(getApplicationContext(), intent);
                        if (!success) {
                            u2bb.ˊ(getApplicationContext()).ˋ().ˎ(true);
                        }
                    }
                }).execute();
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, possibly with a
        // null intent, which the check above skips.
        return START_STICKY;
    }

  

    /**
     * Requires an intent with extras, which onStartCommand checks before calling. where2go 4 opens
     * NoResultActivity and 2 opens AfterCallActivity. 3 opens ResultActivity only for a business
     * missed call. Any other where2go, or none, opens nothing.
     */
    public void startResultActivity(final Intent intent) {
        Intent resultActivityIntent = null;
        Bundle intentExtras = intent.getExtras();
        // getInt returns 0 when where2go is absent, which falls to the default branch. getBoolean
        // returns false when a key is absent, so case 3 then opens AfterCallActivity.
        int where2go = intentExtras.getInt("where2go");
        boolean isBusiness = intentExtras.getBoolean("isBusiness");
        Aux.ˊ(TAG, "IsBusiness value: " + isBusiness);
        boolean missedCall = intentExtras.getBoolean("missedCall");

        Aux.ˊ(TAG, "Where2go " + where2go + ", INCOMING 2, OUTGOING 3");

        // Example: where2go 3 with isBusiness true and missedCall false opens AfterCallActivity,
        // and with both true it opens ResultActivity.
        switch (where2go) {
            case 4:
                resultActivityIntent = new Intent(this, NoResultActivity.class);
                break;
            case 2:
                resultActivityIntent = new Intent(this, AfterCallActivity.class);
                break;
            case 3:
                if (isBusiness && missedCall) {
                    resultActivityIntent = new Intent(this, ResultActivity.class);
                } else {
                    resultActivityIntent = new Intent(this, AfterCallActivity.class);
                }
                break;
            default:
                // No result screen for any other where2go, so nothing is shown.
                return;
        }

        // NEW_TASK is required because the activity is started from a Service context, which has
        // no task of its own. CLEAR_TOP and EXCLUDE_FROM_RECENTS control how the screen sits in
        // that task.
        resultActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_FROM_BACKGROUND);

        // These three extras are added to the bundle before putExtras at the end. The activity
        // therefore receives the original extras plus isIncoming, zone and postLoading. isIncoming
        // is true only for where2go 2.
        intentExtras.putBoolean("isIncoming", where2go == 2);
        intentExtras.putString("zone", u1428.ˊ(intent));

        if(u2bb.ˊ(getApplicationContext()).ˋ().ˏ()) {
            intentExtras.putBoolean("postLoading", true);
        } else {
            intentExtras.putBoolean("postLoading", false);
        }

        resultActivityIntent.putExtras(intentExtras);

        // The activity is started only when ʾ().ᐝ() returns 0. Otherwise the intent is built and
        // then dropped.
        if(u2bb.ˊ(getApplicationContext()).ʾ().ᐝ() == 0) {
            startActivity(resultActivityIntent);
        }
    }
    
    public  void setAdLoader(cON adLoader) {
        Aux.ˊ("BANNER_FLOW_TAG", "BannerLoadingService - setAdLoader");
        this.adLoader = adLoader;
    }
    
    public  cON getAdLoader() {
        Aux.ˊ("BANNER_FLOW_TAG", "BannerLoadingService - getAdLoader");
        return adLoader;
    }
    
    public  void clearAdLoader() {
        Aux.ˊ("BANNER_FLOW_TAG", "BannerLoadingService - getAdLoader");
        adLoader = null;
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        Aux.ˊ("BANNER_FLOW_TAG", "BannerLoadingService - getting binder");
        return binder;
    }
    
    /**
     * Binder that returns a reference to the service
     */
    public final class LocalBinder extends Binder {
        /**
         * Returns the enclosing instance directly. This only gives a usable reference to clients
         * running in the same process as the service.
         */
        public BannerLoadingService getService() {
            Aux.ˊ("BANNER_FLOW_TAG", "BannerLoadingService - preparing binder");
            return BannerLoadingService.this;
        }
    }
    
    
}

/*
 * Asks the user to rate the app. The green button opens the app's store listing when a connection
 * is available, records the choice and closes the prompt. Offline, it shows a toast and leaves the
 * prompt open. The red button only closes it.
 */
package com.velneza.freeappmagic.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.velneza.common.feedback.RegisterAppOpenStatistics;
import com.velneza.common.tools.Utils;
import com.velneza.freeappmagic.R;

/*
 * The screen offering a rate request
 */
public class MVRate extends RootActivity implements View.OnClickListener {

    private static final String TAG = "MVRate";

    private Button mYesButton;
    private Button mNoButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mv_rate);

        // Green is the accept choice and red the decline choice.
        mYesButton = (Button) findViewById(R.id.greenButton);
        mNoButton  = (Button) findViewById(R.id.redButton);

        mYesButton.setOnClickListener(this);
        mNoButton.setOnClickListener(this);
    }

    // ======================================================================
    public void onClick(View v) {

        if (v == mYesButton) {
            // Offline, only a toast is shown and the prompt stays open, so the user can try again.
            if (Utils.isOnline(this)) {
                // The market scheme needs an installed store app to handle it; without one the
                // store's web page opens instead.
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.velneza.freeappmagic"));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                // Recorded before either intent starts, so the choice counts whether the store app
                // or the web page ends up opening.
                RegisterAppOpenStatistics.userHasDone(this, "MVRate");
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.velneza.freeappmagic")));
                }

                // Runs after either the store intent or the web fallback has started.
                finish();
            } else
                Toast.makeText(this, R.string.NO_CONNECTION_THIRD_PARTY, Toast.LENGTH_LONG).show();

        } else if (v == mNoButton) {
            finish();

        } else
            Log.e(TAG, "Unrecognised button clicked on app page");
    }


    public String TAG() {
        return TAG;
    }

    protected void onStart() {

        super.onStart();

        Utils.DLog.i(TAG, "onStart called");


    }

    protected void onStop() {
        super.onStop();

        Utils.DLog.i(TAG, "onStop called");

        // Ends the Flurry session when the prompt stops.
        FlurryAgent.onEndSession(this);
    }

    public void onPause() {

        super.onPause();

        Utils.DLog.i(TAG, "onPause called");
    }

    protected void onResume() {
        super.onResume();
        Utils.DLog.i(TAG, "onResume called");

    }


    public void onDestroy() {
        Utils.DLog.i(TAG, "onDestroy called");

        super.onDestroy();
    }

}

/*
 * Asks the user to like the app on Facebook or follow it on Twitter, or to decline. A tap on
 * either social button opens a fixed link through ACTION_VIEW, records the choice with
 * RegisterAppOpenStatistics and closes the prompt. The red button only closes it. Neither social
 * branch checks for a connection first.
 */
package com.velneza.freeappmagic.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.velneza.common.feedback.RegisterAppOpenStatistics;
import com.velneza.common.tools.Utils;
import com.velneza.freeappmagic.R;

/*
 * The screen offering a 'like us' request
 */
public class MVLike extends RootActivity implements View.OnClickListener {

    private static final String TAG = "MVLike";

    private Button mNoButton;
    private ImageButton mFacebookBtn;
    private ImageButton mTwitterBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Now initialise the activity.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mv_like);

        // The red button is the decline choice.
        mNoButton = (Button) findViewById(R.id.redButton);


        mFacebookBtn = (ImageButton) findViewById(R.id.facebookBtn);
        mTwitterBtn = (ImageButton) findViewById(R.id.twitterBtn);


        // The round button drawables are set in code, and FIT_CENTER scales each one whole inside
        // its button.
        mFacebookBtn.setImageDrawable(getResources().getDrawable(R.drawable.facebook_round_button));


        mTwitterBtn.setImageDrawable(getResources().getDrawable(R.drawable.twitter_round_button));


        mFacebookBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);

        mTwitterBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);

        mNoButton.setOnClickListener(this);

        mFacebookBtn.setOnClickListener(this);
        mTwitterBtn.setOnClickListener(this);
    }

    // ======================================================================
    public void onClick(View v) {

        // startActivity only queues the new screen, so the finish() that follows closes this
        // prompt while the link opens over the task.
        if (v == mFacebookBtn) {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://links.example/facebook-fans"));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            startActivity(intent);
            RegisterAppOpenStatistics.userHasDone(this, "MVLike-Facebook");

            finish();

        } else if (v == mTwitterBtn) {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://links.example/twitter-follow"));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            // Here the choice is recorded before the link is started, the reverse of the Facebook
            // branch; either way it is recorded before finish().
            RegisterAppOpenStatistics.userHasDone(this, "MVLike-Twitter");

            startActivity(intent);

            finish();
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

/*
 * Asks the user to share the app by Facebook, email or Twitter, or to decline. Every share uses
 * the default feed message followed by the same share link. Facebook and Twitter need a connection
 * and show a toast when offline, while email does not check. Each share records its channel with
 * RegisterAppOpenStatistics and then closes the prompt, and the red button only closes it.
 */
package com.velneza.freeappmagic.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.velneza.common.FacebookConnect;
import com.velneza.common.feedback.RegisterAppOpenStatistics;
import com.velneza.common.tools.Utils;
import com.velneza.freeappmagic.R;

/*
 * The screen offering a share request
 */
public class MVShare extends RootActivity implements View.OnClickListener {

    private static final String TAG = "MVShare";

    private Button mNoButton;
    private ImageButton mFacebookBtn;
    private ImageButton mEmailBtn;
    private ImageButton mTwitterBtn;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		// Now initialise the activity.
		super.onCreate(savedInstanceState);

        			
		setContentView(R.layout.mv_share);

		// The red button is the decline choice.
		mNoButton = (Button) findViewById(R.id.redButton);


        mFacebookBtn = (ImageButton) findViewById(R.id.facebookBtn);
        mEmailBtn = (ImageButton) findViewById(R.id.emailBtn);
        mTwitterBtn = (ImageButton) findViewById(R.id.twitterBtn);


        // The round button drawables are set in code, and FIT_CENTER keeps each whole inside its
        // button.
        mFacebookBtn.setImageDrawable(getResources().getDrawable(R.drawable.facebook_round_button));
        mEmailBtn.setImageDrawable(getResources().getDrawable(R.drawable.email_round_button));
        mTwitterBtn.setImageDrawable(getResources().getDrawable(R.drawable.twitter_round_button));


        mFacebookBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mEmailBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mTwitterBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);

		mNoButton.setOnClickListener(this);

        mFacebookBtn.setOnClickListener(this);
        mEmailBtn.setOnClickListener(this);
        mTwitterBtn.setOnClickListener(this);
	}

    // ======================================================================
	public void onClick(View v) {

        if (v == mFacebookBtn) {

            if (Utils.isOnline(this)) {
                RegisterAppOpenStatistics.userHasDone(this, "MVShare-Facebook");

                String linkUrl = "http://links.example/share-app";

                String feedText = (String) getResources().getText(R.string.FACEBOOK_FEED_MESSAGE_DEFAULT);

                feedText += " " + linkUrl;

                // Posting goes through FacebookConnect with this activity as context, and the
                // prompt then closes.
                FacebookConnect.postMessage(this, feedText);
                 finish();
            } else
                Toast.makeText(this, R.string.NO_CONNECTION_THIRD_PARTY, Toast.LENGTH_LONG).show();

        } else if (v == mEmailBtn) {
            // Email skips the isOnline check, so offline users can still reach a mail app.
            RegisterAppOpenStatistics.userHasDone(this, "MVShare-Email");

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_SUBJECT, (String) getResources().getText(R.string.EMAIL_SUBJECT));

            // The body is the same message plus link as the other channels.
            share.putExtra(Intent.EXTRA_TEXT, (String) getResources().getText(R.string.FACEBOOK_FEED_MESSAGE_DEFAULT) + " http://links.example/share-app");


			 share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

                        // The chooser lists every app that accepts plain-text ACTION_SEND, titled
                        // with the Email string, even when a default app is set.
                        startActivity(Intent.createChooser(share, getResources().getText(R.string.Email)));

                        finish();

		} else if (v == mTwitterBtn) {

            if (Utils.isOnline(this)) {
                RegisterAppOpenStatistics.userHasDone(this, "MVShare-Twitter");

                // Built once so that both the Twitter attempt and the fallback send identical
                // text.
                String feedText = getString(R.string.FACEBOOK_FEED_MESSAGE_DEFAULT) + " http://links.example/share-app";

                Intent tweetIntent = new Intent(Intent.ACTION_SEND);
                tweetIntent.putExtra(Intent.EXTRA_SUBJECT,getResources().getText(R.string.FACEBOOK_FEED_DESCRIPTION));
                tweetIntent.putExtra(Intent.EXTRA_TEXT, feedText);
                tweetIntent.setType("text/plain");

                // Try the Twitter app directly, fall back to a generic share
                tweetIntent.setClassName("com.twitter.android", "com.twitter.android.PostActivity");

                // The catch takes any Throwable, so a missing Twitter app or a missing
                // PostActivity component sends control to the fallback.
                try {
                    startActivity(tweetIntent);
                } catch (Throwable e) {
                    Log.e(TAG, "Twitter not supported or some other error");

                    // The fallback sets no class name, so the system chooses any app that takes
                    // plain-text ACTION_SEND.
                    tweetIntent = new Intent(Intent.ACTION_SEND);
                    tweetIntent.putExtra(Intent.EXTRA_SUBJECT,getResources().getText(R.string.FACEBOOK_FEED_DESCRIPTION));
                    tweetIntent.putExtra(Intent.EXTRA_TEXT, feedText);
                    tweetIntent.setType("text/plain");
                    startActivity(tweetIntent);
                }

                // Runs after either the Twitter app or the fallback has started.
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

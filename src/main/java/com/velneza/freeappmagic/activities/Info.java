/*
 * Builds an info screen with six tappable rows: share, contact, rate, about, Facebook and Twitter.
 * Each tap logs the same event name with both Flurry and MyApp. Every row except About then checks
 * Utils.isOnline and shows a connection toast when offline. Share and contact pass subject and
 * message extras to FilteredShare and FilteredContact, rate opens the store listing, and the two
 * social rows open a fixed link. The activity registers with Global in onCreate and unregisters in
 * onDestroy, and a Flurry session spans onStart to onStop.
 */
package com.velneza.freeappmagic.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.velneza.common.feedback.RegisterAppOpenStatistics;
import com.velneza.common.tools.Utils;
import com.velneza.freeappmagic.Global;
import com.velneza.freeappmagic.MyApp;
import com.velneza.freeappmagic.R;

public class Info extends Activity implements View.OnClickListener {

    private static final String TAG = "Info";

    private RelativeLayout mShareRL;
    private RelativeLayout mContactRL;
    private RelativeLayout mRateRL;
    private RelativeLayout mAboutRL;
    private RelativeLayout mFacebookRL;
    private RelativeLayout mTwitterRL;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Global.register(this);
        setContentView(R.layout.infopage);

        // All six rows must exist in the infopage layout, because each one gets a listener right
        // away with no null check.
        mShareRL = (RelativeLayout) findViewById(R.id.shareRL);
        mContactRL = (RelativeLayout) findViewById(R.id.contactRL);
        mRateRL = (RelativeLayout) findViewById(R.id.rateRL);
        mAboutRL = (RelativeLayout) findViewById(R.id.aboutRL);
        mFacebookRL = (RelativeLayout) findViewById(R.id.facebookRL);
        mTwitterRL = (RelativeLayout) findViewById(R.id.twitterRL);

        mShareRL.setOnClickListener(this);
        mContactRL.setOnClickListener(this);
        mRateRL.setOnClickListener(this);
        mAboutRL.setOnClickListener(this);
        mFacebookRL.setOnClickListener(this);
        mTwitterRL.setOnClickListener(this);

    }


    /**
     * Each branch compares v by reference with one stored row. The branches are separate ifs, not
     * else-if, but only the branch whose row was tapped matches.
     */
    public void onClick(View v) {

        if (v == mShareRL) {

            FlurryAgent.logEvent("Info_Share_FAM_Clicked");

            MyApp.LogEvent("Info_Share_FAM_Clicked");

            if (Utils.isOnline(this)) {
                // Records the share choice for the app-open statistics before leaving this screen.
                RegisterAppOpenStatistics.userHasDone(this, "MVShare-Unknown");

                // FilteredShare receives its data through the keys "subject", "message" and
                // "marketURL", so these names have to match what it reads.
                Intent share = new Intent(this, FilteredShare.class);

                String Subject = (String) getResources().getText(R.string.EMAIL_SUBJECT);

                // Two line breaks follow the default message so that text added after it starts on
                // a new paragraph.
                String Message = getString(R.string.FACEBOOK_FEED_MESSAGE_DEFAULT) + "\n\n";

                share.putExtra("subject", Subject);
                share.putExtra("message", Message);
                share.putExtra("marketURL", "http://links.example/share-app");
                startActivity(share);
            } else
                Toast.makeText(this, R.string.CONNECTION_REQUIRED_MESSAGE, Toast.LENGTH_LONG).show();
        }

        if (v == mContactRL) {
            FlurryAgent.logEvent("Info_Contact_Us_Clicked");
            MyApp.LogEvent("Info_Contact_Us_Clicked");
            if (Utils.isOnline(this)) {

                Intent email = new Intent(this, FilteredContact.class);

                // " (Android)" is appended to the feedback subject.
                String Subject = (String) getResources().getText(R.string.FEEDBACK_EMAIL_SUBJECT) + " (Android)";

                String Message = (String) getResources().getText(R.string.FEEDBACK_EMAIL_BODY);
                email.putExtra("subject", Subject);
                email.putExtra("message", Message);
                email.putExtra("email", "feedback@mail.example");
                startActivity(email);
            } else
                Toast.makeText(this, R.string.CONNECTION_REQUIRED_MESSAGE, Toast.LENGTH_LONG).show();


        }
        if (v == mRateRL) {
            FlurryAgent.logEvent("Info_Rate_Clicked");
            MyApp.LogEvent("Info_Rate_Clicked");
            if (Utils.isOnline(this)) {

                RegisterAppOpenStatistics.userHasDone(this, "MVRate");
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.velneza.freeappmagic"));
                // With this flag, the store screen is cleared from the task when the task is next
                // reset from the launcher, so relaunching the app returns here.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No store app: its web page opens instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.velneza.freeappmagic")));
                }
            } else
                Toast.makeText(this, R.string.CONNECTION_REQUIRED_MESSAGE, Toast.LENGTH_LONG).show();
        }
        // About opens a local screen, so this is the only branch that skips the isOnline check.
        if (v == mAboutRL) {
            FlurryAgent.logEvent("Info_About_Clicked");
            MyApp.LogEvent("Info_About_Clicked");
            final Intent intent = new Intent(this, About.class);
            startActivity(intent);
        }

        if (v == mFacebookRL) {
            FlurryAgent.logEvent("Info_Facebook_Like_Clicked");
            MyApp.LogEvent("Info_Facebook_Like_Clicked");
            if (Utils.isOnline(this)) {
                RegisterAppOpenStatistics.userHasDone(this, "MVLike-Facebook");
                // Opens the fixed Facebook link in whatever app handles ACTION_VIEW for it.
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://links.example/facebook-fans"));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                startActivity(intent);
            } else
                Toast.makeText(this, R.string.CONNECTION_REQUIRED_MESSAGE, Toast.LENGTH_LONG).show();
        }


        if (v == mTwitterRL) {
            FlurryAgent.logEvent("Info_Twitter_Follow_Clicked");
            MyApp.LogEvent("Info_Twitter_Follow_Clicked");
            if (Utils.isOnline(this)) {
                RegisterAppOpenStatistics.userHasDone(this, "MVLike-Twitter");
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://links.example/twitter-follow"));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                startActivity(intent);
            } else
                Toast.makeText(this, R.string.CONNECTION_REQUIRED_MESSAGE, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Hands every key to the default handling and changes nothing.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    public String TAG() {
        return TAG;
    }


    protected void onStart() {
        super.onStart();
        Utils.DLog.i(TAG, "onStart called");

        // Paired with onEndSession in onStop, so a session covers the time the screen is visible.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    protected void onStop() {
        super.onStop();
        Utils.DLog.i(TAG, "onStop called");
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

        // Unregisters before super.onDestroy, matching the register call at the start of onCreate.
        Global.unregister(this);

        super.onDestroy();
    }
    
    /**
     * Any attempt to prepare the options menu closes this screen instead, and returning false
     * keeps the menu from appearing. Because the method is final, subclasses cannot change this.
     */
    @Override
	public final boolean  onPrepareOptionsMenu(Menu menu) 
			{
    	finish();
	return false;
			}

}

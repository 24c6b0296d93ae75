/*
 * An activity that posts a text message as a Facebook status through the easy.facebook library.
 * postMessage starts it with the text in an extra when the active network reports CONNECTED, and
 * otherwise shows a toast. onCreate shows a progress layout and calls shareFacebook, which stores
 * the message and either loads a saved session or starts a login. loginSuccess posts the stored
 * message, reports the outcome with a toast and a FlurryAgent event, and finishes the activity one
 * second later. onActivityResult passes login data to fbManager, or finishes when there is none.
 */
package com.velneza.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.easy.facebook.android.apicall.RestApi;
import com.easy.facebook.android.facebook.FBLoginManager;
import com.easy.facebook.android.facebook.Facebook;
import com.easy.facebook.android.facebook.LoginListener;
import com.flurry.android.FlurryAgent;
import com.velneza.common.tools.Utils;
import com.velneza.freeappmagic.Global;
import com.velneza.freeappmagic.R;

public class FacebookConnect extends Activity implements LoginListener {
	private FBLoginManager fbManager;
    Intent intentResult;
    /**
     * Holds the text until loginSuccess posts it. It is cleared only after a successful post, so a
     * failed post leaves it set.
     */
    private String message;
    
    static public String TAG() { return "FacebookConnect"; }

    
	/**
	 * Static, so any Context can trigger a share without holding an instance of this activity.
	 */
	static public void postMessage(Context context, String message) {
    	Utils.DLog.i(TAG(), "************ postMessage("+context+","+message+")");
		try {
			Intent intent = new Intent(context, FacebookConnect.class);
			intent.putExtra("message", message);
			ConnectivityManager conMgr =  (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        // getActiveNetworkInfo returns null when there is no active network. getState then
	        // throws, and the catch below shows the same toast as the not-connected branch.
	        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
	        // Compares the state's name with "CONNECTED", the name of NetworkInfo.State.CONNECTED.
	        if (netInfo.getState().toString().equals("CONNECTED")) {
	        	context.startActivity(intent);
            } else
            {
	            Toast
                .makeText(context, context.getText(R.string.CONNECTION_REQUIRED_MESSAGE),Toast.LENGTH_SHORT)
                .show();

            	//alert the user that they are not connected
                Utils.DLog.e(TAG(), "Device not connected");
            }
		} catch (Exception e) {
	    	// Any failure while starting the share ends here and shows the connection message.
	    	Utils.DLog.e(TAG(), "Exception sharing on Facebook" + e);
			Toast.makeText(context, context.getText(R.string.CONNECTION_REQUIRED_MESSAGE), Toast.LENGTH_SHORT).show();
		}
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Paired with Global.unregister in onDestroy.
        Global.register(this);
        setContentView(R.layout.sharingprogress);
        // getString fills the resource's format argument with "Facebook" before the text is shown
        // in connectingMessage.
        String connectingString = String.format(getString(R.string.Saving_to__s, "Facebook"));
        TextView textView = (TextView) findViewById(R.id.connectingMessage);
        textView.setText(connectingString);
		Intent intent = getIntent();
		String sharedMessage = intent.getStringExtra("message");
        shareFacebook(sharedMessage);
    }

    public void shareFacebook(String sharedMessage) {
		
		String[] permissions = {
                "user_status",
                "read_stream",
                "offline_access",
                "publish_stream"
            };

		// The permission names above are passed to the login manager along with this activity and
		// the R.layout.black layout.
		fbManager = new FBLoginManager(this, R.layout.black, "@string/facebook_app_id", permissions);
		
		//Check if facebook objects were saved in the past
		if(fbManager.existsSavedFacebook()) 
		{
			//If it was saved, load it
			fbManager.loadFacebook();
		}
		else
		{
			//If it was not saved, proceed with the authorization dialog to retrieve a new access token...
			fbManager.login();
        }	
        message = sharedMessage;
	}
    
	@Override
	public void onDestroy() {
		Global.unregister(this);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		Utils.DLog.i(TAG(), "RequestCode:"+requestCode+" resultCode:"+resultCode+" data:"+data);
		// Login data goes to fbManager.loginSuccess. A null result closes the activity without
		// posting.
		if (data != null) {
	        fbManager.loginSuccess(data);
		} else {
			finish();
		}
	}
		

	@Override
	public void loginFail() {
		// Only shows a toast. The activity is not finished here and stays on the progress screen.
		fbManager.displayToast(getString(R.string.Login_Error));
	}

	@Override
	public void logoutSuccess() {
		fbManager.displayToast("Logout success!");
	}

	@Override
	public void loginSuccess(Facebook facebook) {
		RestApi fbApi = new RestApi(facebook);
		// With no stored message nothing is posted, and the activity is not finished from this
		// method.
		if (message != null) {
    	    try {
				fbApi.setStatus(message);
	    		FlurryAgent.onEvent("Facebook Post success");
                Toast.makeText(this, R.string.Saved_, Toast.LENGTH_LONG).show();
                // Cleared after a successful post so a repeated loginSuccess call does not post
                // the same status twice.
                message = null;
	        } catch (Exception e) {
	        	// The exception itself is formatted into the user-facing error text.
	        	String errorMessageForUser = String.format((String)getResources().getText(R.string.The_service_encountered_an_error__Please_try_again_later_), e);
                Toast.makeText(this, errorMessageForUser, Toast.LENGTH_LONG).show();
        		FlurryAgent.onEvent("Facebook Post fail:"+e); 
	        }
	        // Finish after one second
	        new Thread() {
	            @Override
	            public void run() {
	                // The activity waits 1000 ms on this worker thread so the toast can be seen.
	                // An interrupted sleep ends in the catch, which also calls finish(), so every
	                // path closes the activity.
	                try{
	                    sleep(1000);
	                    finish();
	                }catch (Exception e) {
	                	finish();
	                }
	            }
	        }.start();
		}
	}
}

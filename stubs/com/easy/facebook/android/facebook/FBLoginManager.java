package com.easy.facebook.android.facebook;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

/**
 * Stand-in for the Facebook sign-in library's login manager. Sign-in is not rebuilt: nothing is
 * saved and nobody is signed in, so every login attempt reports a failure to the activity, which
 * must be the LoginListener.
 */
public class FBLoginManager {
	private final Activity activity;

	public FBLoginManager(Activity activity, int layout, String appId, String[] permissions) {
		this.activity = activity;
	}

	public boolean existsSavedFacebook() {
		return false;
	}

	public void loadFacebook() {
		((LoginListener) activity).loginFail();
	}

	public void login() {
		((LoginListener) activity).loginFail();
	}

	public void loginSuccess(Intent data) {
		((LoginListener) activity).loginFail();
	}

	public void displayToast(String text) {
		Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
	}
}

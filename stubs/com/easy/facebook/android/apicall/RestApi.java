package com.easy.facebook.android.apicall;

import android.util.Log;

import com.easy.facebook.android.facebook.Facebook;

/**
 * Stand-in for the Facebook sign-in library's REST calls (the service is not rebuilt): setting the
 * status only logs it, for a signed-in session.
 */
public class RestApi {
	private final Facebook facebook;

	public RestApi(Facebook facebook) {
		this.facebook = facebook;
	}

	public void setStatus(String status) {
		if (facebook == null) {
			throw new IllegalStateException("not signed in");
		}
		Log.d("RestApi", "status " + status);
	}
}

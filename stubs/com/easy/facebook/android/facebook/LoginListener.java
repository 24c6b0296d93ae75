package com.easy.facebook.android.facebook;

/**
 * Stand-in for the Facebook sign-in library's listener.
 */
public interface LoginListener {
	void loginFail();

	void logoutSuccess();

	void loginSuccess(Facebook facebook);
}

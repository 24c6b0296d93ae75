/*
 * Checked exception whose constructors only write a warning through DLog; the given text is
 * logged, not kept as the exception message.
 */
package com.velneza.common.tools;

public class UserException extends Exception {
	private static final String TAG = "UserException";
	public UserException() {
		Utils.DLog.w(TAG, "UserException thrown");
	}
	public UserException(String err) {
		Utils.DLog.w(TAG, "UserException thrown.  Error message: " + err);
	}
}

package com.easy.facebook.android.facebook;

/**
 * Stand-in for the Facebook sign-in library's session (sign-in is not rebuilt). Only a test's own
 * call hands one to a LoginListener.
 */
public class Facebook {
}

package com.facebook.android;

/**
 * Stand-in for the Facebook SDK's error type, named only by unused callbacks.
 */
public class FacebookError extends RuntimeException {
}

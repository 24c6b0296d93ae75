package com.facebook.android;

/**
 * Stand-in for the Facebook SDK's dialog error type, named only by unused callbacks.
 */
public class DialogError extends Throwable {
}

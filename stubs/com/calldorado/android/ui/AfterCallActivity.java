package com.calldorado.android.ui;

import android.app.Activity;

/**
 * Stand-in for one of the ad SDK's result screens (ads are not rebuilt): an empty screen.
 */
public class AfterCallActivity extends Activity {
}

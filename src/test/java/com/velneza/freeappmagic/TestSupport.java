package com.velneza.freeappmagic;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;

import com.velneza.common.appdata.AppData;
import com.velneza.stubs.StubServer;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Shared by the tests: the stub servers, the network switch, waiting for background work, and the
 * launch of the launcher activity as Android does it.
 */
public final class TestSupport {

	/** Starts the stub servers and routes the app's hosts to them, on a device with an id. */
	public static void online() {
		device();
		StubServer.routeAppHosts();
		StubServer.start();
	}

	/** Stops the stub servers: the app's hosts then refuse connections. */
	public static void serversDown() {
		device();
		StubServer.routeAppHosts();
		StubServer.stop();
	}

	/**
	 * A device has an ANDROID_ID, which Robolectric leaves unset; the app posts it as udid. Each
	 * test is a new device to the stub servers.
	 */
	public static void device() {
		ContentResolver resolver = context().getContentResolver();
		if (Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID) == null)
			Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, Long.toHexString(System.nanoTime()));
	}

	/** The device has no active network. */
	public static void noNetwork() {
		ConnectivityManager cm = (ConnectivityManager) context()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper and waits for background work until the condition holds (10 s at most). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(50);
		}
		fail("condition not reached");
	}

	/** Runs the main looper for a while so background work can finish and deliver. */
	public static void settle() throws Exception {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
	}

	/** Launches the launcher activity from the launcher's intent and waits for the day's data. */
	public static Activity launchWithData() throws Exception {
		online();
		Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return AppData.hasDataFull();
			}
		});
		settle();
		return activity;
	}
}

/*
 * Drives the launcher activity end to end under Robolectric and asserts nothing. A system property
 * chooses between the stub servers being up or down, then the test builds whatever activity the
 * package's launch intent names. It polls the main looper until data arrives or the loading dialog
 * switches to its retry message, then gives animations and icon downloads time to finish. Finally
 * it prints the landing screen's headline, title, star drawables and splash and dialog state, and
 * renders the window into a PNG.
 */
package com.velneza.freeappmagic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velneza.common.appdata.AppData;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start (README): launches the launcher activity under Robolectric, its host, with the
 * stub servers running (or stopped with -Dstubs.off=true), waits for the data, prints what the
 * landing screen shows and writes target/landing.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		// Boolean.getBoolean reads a system property, so the run is offline only when the property
		// is exactly "true"; any other value or no value keeps the stubs online.
		if (Boolean.getBoolean("stubs.off")) {
			TestSupport.serversDown();
		} else {
			TestSupport.online();
		}
		Context context = RuntimeEnvironment.getApplication();
		// The activity class comes from the manifest's launch intent rather than a fixed class, so
		// this follows whichever activity is marked as the launcher.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity landing = Robolectric.buildActivity(launcher, launch).setup().get();

		// The dialog is taken once, right after setup; the wait loop and the final report both
		// read this instance, so a dialog shown later is not the one checked.
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		// At most 300 rounds with a 50 ms real sleep, about 15 s. The loop stops early once any
		// data is present or the dialog's message equals the retry text. The + "" turns the
		// CharSequence message into a String so String.equals compares its content.
		for (int i = 0; i < 300 && !AppData.hasDataPartialOrFull()
				&& !(dialog != null && context.getString(R.string.NO_CONNECTION_RETRYING_MESSAGE)
						.equals(shadowOf(dialog).getMessage() + "")); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// Let the fade and the icon downloads finish.
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			Thread.sleep(50);
		}

		System.out.println("Launcher: " + launcher.getName());
		System.out.println("Headline: " + text(landing, R.id.headline_textview));
		System.out.println("Title: " + text(landing, R.id.title));
		StringBuilder stars = new StringBuilder();
		for (int id : new int[] {R.id.rating1, R.id.rating2, R.id.rating3, R.id.rating4, R.id.rating5}) {
			ImageView star = (ImageView) landing.findViewById(id);
			// A star with no drawable reports 0 and prints "none"; otherwise it prints the entry
			// name of the resource the drawable was created from.
			int res = star.getDrawable() == null ? 0 : shadowOf(star.getDrawable()).getCreatedFromResId();
			stars.append(res == 0 ? "none" : context.getResources().getResourceEntryName(res)).append(' ');
		}
		System.out.println("Stars: " + stars.toString().trim());
		System.out.println("Splash gone: " + (landing.findViewById(R.id.splashImageView).getVisibility() != View.VISIBLE));
		System.out.println("Loading dialog showing: " + (dialog != null && dialog.isShowing())
				+ (dialog != null ? " (" + shadowOf(dialog).getMessage() + ")" : ""));

		View root = landing.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, so the PNG matches the emulated screen.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the target directory must already
		// exist or FileOutputStream throws.
		File png = new File("target", "landing.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	private static String text(Activity activity, int id) {
		// The "" + turns a null text into "null" instead of throwing.
		return "" + ((TextView) activity.findViewById(id)).getText();
	}
}

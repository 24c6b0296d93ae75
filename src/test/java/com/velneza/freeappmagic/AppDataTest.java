/*
 * Tests of the cached app data (AppData) and its download and parsing
 * (DownloadAndParseJsonAppTask), using Robolectric. One group of tests goes through AppData.update
 * against the environment set by TestSupport.online or serversDown. It then checks the per-day
 * preference files and the hasDataFull and hasDataPartialOrFull answers. Another group serves
 * hand-built JSON from a local HttpServer to the download task, with AppData.self as its listener.
 * The tests rely on AppData's static state, on its private mTask field and on the preference files
 * that are named "appPrefNew" plus a day or bonus key.
 */
package com.velneza.freeappmagic;

import static com.velneza.freeappmagic.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.sun.net.httpserver.HttpServer;
import com.velneza.common.appdata.AppData;
import com.velneza.common.appdata.DownloadAndParseJsonAppTask;
import com.velneza.common.appdata.JsonData;
import com.velneza.freeappmagic.activities.landing.LandingActivity;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.util.ReflectionHelpers;

/** The app data cache (AppData) and its download and parsing (DownloadAndParseJsonAppTask, JsonParser). */
@RunWith(RobolectricTestRunner.class)
public class AppDataTest {

	private final Context context = TestSupport.context();

	/**
	 * The app-day key offset days from today, as MSDate.FAMDateString builds it; -1 is yesterday
	 * and 1 is tomorrow.
	 */
	private static String day(int offset) {
		return MSDate.FAMDateString(offset);
	}

	/**
	 * One app's preference file, named "appPrefNew" plus the key, for example "appPrefNewbonus1".
	 */
	private SharedPreferences prefs(String suffix) {
		return context.getSharedPreferences("appPrefNew" + suffix, Context.MODE_PRIVATE);
	}

	/** The app data files on disk. */
	private List<String> appFiles() {
		// File.list returns null when shared_prefs does not exist yet, which counts as no app
		// files.
		String[] files = new File(context.getApplicationInfo().dataDir, "shared_prefs").list();
		List<String> names = new ArrayList<>();
		for (String f : files == null ? new String[0] : files)
			if (f.startsWith("appPrefNew"))
				names.add(f);
		return names;
	}

	/** AppData.update(), then waits until its download has reached taskEnd. */
	private static void updateAndWait() throws Exception {
		// Keeps the old task so the assert below can tell whether update started a new one; if
		// update is skipped, for example inside the rate limit, the test fails at once instead of
		// waiting on the old, finished task.
		Object before = ReflectionHelpers.getField(AppData.self, "mTask");
		AppData.update();
		AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(AppData.self, "mTask");
		assertNotSame("update skipped", before, task);
		waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
	}

	/** Waits out AppData.RATELIMIT since the last successful load. */
	private static void pastRateLimit() throws Exception {
		// The deadline is taken from this call, so it covers the limit when the last load has just
		// finished; the extra 50 ms is a margin over the clock.
		long until = System.currentTimeMillis() + AppData.RATELIMIT + 50;
		waitFor(() -> System.currentTimeMillis() > until);
	}

	@Test
	public void updateStoresTheDaysAndBonusAppsTheServerSends() throws Exception {
		TestSupport.online();
		AppData.update();
		waitFor(AppData::hasDataFull);
		// Six consecutive app days, from four days back (k = -4) to tomorrow (k = 1), must all
		// hold an id.
		for (int k = -4; k <= 1; k++)
			assertTrue(AppData.get(day(k), "appId").startsWith("com.example."));
		assertEquals("Pocket Chess", AppData.get(1, "appTitle"));
		assertEquals("2.49", AppData.get(1, "appOrigPrice"));
		assertEquals("102", AppData.get(2, "surpriseID"));
		assertEquals("com.example.budget", AppData.get(3, "appId"));
		assertArrayEquals(new String[] { "https://img.appmaker.example/shot_portrait1.png",
				"https://img.appmaker.example/shot_landscape1.png" }, AppData.getScreenshotUrlStrings("bonus1"));
		// The orientation flags match the URLs in order: false for the portrait shot and true for
		// the landscape one.
		assertTrue(Arrays.equals(new boolean[] { false, true }, AppData.getScreenshotOrientations("bonus1")));
	}

	@Test
	public void cacheIsFullOnlyWithAllSixAppsAndUsableWithYesterdayAndToday() throws Exception {
		TestSupport.online();
		updateAndWait();
		assertTrue(AppData.hasDataFull());
		// An id of 3 characters does not count; 4 do.
		for (String f : new String[] { day(1), "bonus1", "bonus2", "bonus3", day(-1), day(0) }) {
			// The real id is kept and put back at the end of each pass, so every pass starts from
			// full data.
			String id = prefs(f).getString("appId", null);
			prefs(f).edit().putString("appId", "abc").commit();
			assertFalse(f, AppData.hasDataFull());
			// Only a broken yesterday or today makes the data unusable; a broken tomorrow or bonus
			// file only makes it not full.
			boolean usable = !f.equals(day(-1)) && !f.equals(day(0));
			assertEquals(f, usable, AppData.hasDataPartialOrFull());
			prefs(f).edit().putString("appId", "abcd").commit();
			assertTrue(f, AppData.hasDataFull());
			prefs(f).edit().putString("appId", id).commit();
		}
	}

	@Test
	public void failedUpdateSavesNothingAndWarnsOnlyWithoutData() throws Exception {
		TestSupport.online();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		LandingActivity landing = Robolectric.buildActivity(LandingActivity.class, launch).setup().get();
		// The latest dialog after setup is taken to be the landing screen's progress dialog, whose
		// message is checked below.
		ShadowProgressDialog dialog = shadowOf((ProgressDialog) ShadowDialog.getLatestDialog());
		waitFor(AppData::hasDataFull);
		String title = AppData.get(day(0), "appTitle");
		try {
			// Older data held: the failure stays silent and the data stays.
			TestSupport.serversDown();
			// Without this wait, update would be skipped inside the rate limit, and updateAndWait
			// would fail on its assertNotSame.
			pastRateLimit();
			updateAndWait();
			// With data already held, the dialog keeps its loading text and no retry message
			// appears.
			assertEquals(landing.getString(R.string.LOADING), dialog.getMessage().toString());
			assertTrue(AppData.hasDataFull());
			assertEquals(title, AppData.get(day(0), "appTitle"));

			// Nothing held: the landing screen's dialog turns to the retrying message.
			AppData.self.clearAll();
			updateAndWait();
			assertEquals(landing.getString(R.string.NO_CONNECTION_RETRYING_MESSAGE), dialog.getMessage().toString());
			// The failed update writes no app file, even after clearAll.
			assertEquals(new ArrayList<String>(), appFiles());
		} finally {
			// Restores the online state even when an assert fails, so later tests are not left
			// with the servers down.
			TestSupport.online();
		}
	}

	@Test
	public void updateWithFullDataIsConditionalAndDropsDaysNoPageShows() throws Exception {
		TestSupport.online();
		updateAndWait();
		// The stub file's modification time, cut to whole seconds (1234567 ms becomes 1234000), is
		// compared with the stored appLastModified value; the directory comes from the stubs.data
		// property, or "stubs/data" by default.
		long modified = Files.getLastModifiedTime(Paths.get(System.getProperty("stubs.data", "stubs/data"), "apps.tsv"))
				.toMillis() / 1000 * 1000;
		assertEquals(String.valueOf(modified), AppData.get(day(0), "appLastModified"));
		// A full answer would overwrite this title; a 304 leaves it.
		prefs(day(0)).edit().putString("appTitle", "kept").commit();
		// Two old day files (ten and five days back) and a file keyed "1", which is not a day key,
		// are planted before the second update.
		for (String f : new String[] { day(-10), day(-5), "1" })
			prefs(f).edit().putString("appId", "com.example.old").commit();

		pastRateLimit();
		updateAndWait();
		// The planted title survives, so the second update did not overwrite the cached data.
		assertEquals("kept", AppData.get(day(0), "appTitle"));
		assertTrue(AppData.hasDataFull());
		assertFalse(appFiles().contains("appPrefNew" + day(-10) + ".xml"));
		// Files ten and five days back are dropped and read as "0", the file four days back is
		// kept, and the non-day file "1" is left alone.
		assertEquals("0", AppData.get(day(-10), "appId"));
		assertEquals("0", AppData.get(day(-5), "appId"));
		assertNotEquals("0", AppData.get(day(-4), "appId"));
		assertEquals("com.example.old", AppData.get("1", "appId"));

		AppData.self.clearAll();
		assertFalse(AppData.hasDataPartialOrFull());
		assertEquals(new ArrayList<String>(), appFiles());
	}

	// ---------------------------------------------------------------- parsing, from a server of our own

	/** One app entry; num fills all six number fields. */
	private static String app(String date, String present, String id, String num, String shots, String land, boolean surprise) {
		// Each number field is sent as a quoted string, so an empty num yields empty numbers;
		// surprise adds a surpriseID, and without it that key is missing.
		String n = "\"" + num + "\"";
		return "{\"presentNumber\":\"" + present + "\",\"applicationID\":\"" + id + "\",\"title\":\"T\",\"developer\":\"D\","
				+ "\"description\":\"d\",\"whyWeLikeIt\":\"w\",\"dateString\":\"" + date + "\",\"originalPrice\":" + n
				+ ",\"currentPrice\":" + n + ",\"iconURL\":\"i\",\"largeIconURL\":\"l\",\"msUserRating\":" + n
				+ ",\"msUserRatingCount\":" + n + ",\"facebookLikes\":" + n + ",\"link\":\"k\",\"screenshotUrls\":[" + shots
				+ "],\"screenshotsLandscape\":[" + land + "]" + (surprise ? ",\"surpriseID\":\"7\"}" : "}");
	}

	/** Runs the app's download task against the JSON array, with AppData as its listener. */
	private static ArrayList<JsonData> download(String... apps) throws Exception {
		byte[] body = ("[" + String.join(",", apps) + "]").getBytes(StandardCharsets.UTF_8);
		// Port 0 lets the system pick a free loopback port, and the context answers every path
		// with the same 200 body.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		try {
			DownloadAndParseJsonAppTask task = new DownloadAndParseJsonAppTask();
			task.setListener(AppData.self);
			task.execute("http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/");
			// get returns the background result, but AsyncTask sets FINISHED only after
			// onPostExecute, so the wait below also covers the listener's handling.
			ArrayList<JsonData> result = task.get(10, TimeUnit.SECONDS);
			waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
			return result;
		} finally {
			// The server is stopped even when the task fails or times out.
			server.stop(0);
		}
	}

	@Test
	public void emptyNumbersReadAsZeroAndScreenshotPairsReadBack() throws Exception {
		// Yesterday's entry has empty numbers and an empty presentNumber, today's has 3 in every
		// number field, and the bonus entry's id "abc" is too short to count.
		download(app(day(-1), "", "com.example.a", "", "\"p.png\",\"l.png\"", "\"false\",\"true\"", true),
				app(day(0), "0", "com.example.b", "3", "", "", true),
				app("bonus", "1", "abc", "3", "", "", true));
		String y = day(-1);
		for (String key : new String[] { "appOrigPrice", "appCurPrice", "appUserRating" })
			assertEquals(key, "0.0", AppData.get(y, key));
		for (String key : new String[] { "appPresentNo", "appRatingCount", "appFacebookLikes" })
			assertEquals(key, "0", AppData.get(y, key));
		assertEquals("3.0", AppData.get(day(0), "appOrigPrice"));
		assertEquals("3", AppData.get(day(0), "appFacebookLikes"));
		assertArrayEquals(new String[] { "p.png", "l.png" }, AppData.getScreenshotUrlStrings(y));
		assertTrue(Arrays.equals(new boolean[] { false, true }, AppData.getScreenshotOrientations(y)));
		assertEquals(0, AppData.getScreenshotUrlStrings(day(0)).length);
		// Only yesterday and today count (the bonus id is too short): usable, not full.
		assertTrue(AppData.hasDataPartialOrFull());
		assertFalse(AppData.hasDataFull());
	}

	@Test
	public void missingKeyMakesTheWholeDownloadAnErrorAndNothingIsSaved() throws Exception {
		String shots = "\"p.png\"", land = "\"false\"";
		// The bonus entry is built without surpriseID, while the three day entries have one.
		ArrayList<JsonData> result = download(app(day(-1), "0", "com.example.a", "1", shots, land, true),
				app(day(0), "0", "com.example.b", "1", shots, land, true),
				app(day(1), "0", "com.example.c", "1", shots, land, true),
				app("bonus", "1", "com.example.d", "1", shots, land, false));
		assertEquals(4, result.size());
		// The error is reported on the first result, and the checks below show that none of the
		// four entries was saved.
		assertTrue(result.get(0).mError);
		assertEquals(new ArrayList<String>(), appFiles());
		assertFalse(AppData.hasDataPartialOrFull());
	}
}

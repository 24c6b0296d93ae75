/*
 * Tests the rate, share and like prompt screens, the Facebook posting screen and the app-discovery
 * list under Robolectric. Each prompt test builds a screen, clicks one button and checks three
 * results: the intent started, whether the screen finishes, and a per-action counter in the
 * "activityStats" preferences. Network cases switch between the stub servers (TestSupport.online)
 * and no active network. Some cases set checkActivities(true), so intents with no registered
 * handler fail and the screens must take their fallback routes. The discovery tests also read the
 * stored app rows through DBHelper and the open counts reported by RegisterAppOpenStatistics.
 */
package com.velneza.freeappmagic;

import static com.velneza.freeappmagic.TestSupport.context;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.easy.facebook.android.facebook.Facebook;
import com.velneza.common.DBHelper;
import com.velneza.common.FacebookConnect;
import com.velneza.common.discover.DiscoverApps;
import com.velneza.common.feedback.RegisterAppOpenStatistics;
import com.velneza.freeappmagic.activities.MVLike;
import com.velneza.freeappmagic.activities.MVRate;
import com.velneza.freeappmagic.activities.MVShare;

import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The marketing prompts (rate, share, like), the Facebook post and Discover Apps. */
@RunWith(RobolectricTestRunner.class)
public class MarketingTest {

	/**
	 * The text every share route is expected to carry.
	 */
	static final String SHARED = "I get a paid app for free every day with Free App Magic. Try it too! http://links.example/share-app";

	static <T extends Activity> T click(Class<T> screen, int button) {
		// setup() runs create, start and resume, so the click happens on a fully shown screen.
		T a = Robolectric.buildActivity(screen).setup().get();
		a.findViewById(button).performClick();
		return a;
	}

	static Intent next(Activity a) {
		// Takes the next recorded started intent off the queue; it answers null when nothing was
		// started.
		return shadowOf(a).getNextStartedActivity();
	}

	static int done(String action) {
		// Reads the counter stored under "hasDone[action]" in private preferences, with 0 when
		// absent.
		return context().getSharedPreferences("activityStats", 0).getInt("hasDone[" + action + "]", 0);
	}

	/** The open count the next app-open report carries for a screen. */
	static String opens(Class<? extends Activity> screen) {
		// Answers null when the screen has no open count yet.
		return RegisterAppOpenStatistics.statistics(context()).get("intentOpen[" + screen.getName() + "]");
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void rateYesOpensStoreAndRecordsNoCloses() {
		MVRate yes = click(MVRate.class, R.id.greenButton);
		Intent store = next(yes);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.velneza.freeappmagic", store.getDataString());
		assertTrue(yes.isFinishing());
		assertEquals(1, done("MVRate"));
		MVRate no = click(MVRate.class, R.id.redButton);
		assertTrue(no.isFinishing());
		assertNull(next(no));
		assertEquals(1, done("MVRate"));
		// Java evaluates the arguments from left to right, so webStoreOnly() sets up the
		// browser-only device before the click; the store URI then has no handler and the screen
		// falls back to the web page.
		assertEquals(webStoreOnly(), next(click(MVRate.class, R.id.greenButton)).getDataString());
	}

	/** A device with a browser but no store app; returns the app's store web page. */
	static String webStoreOnly() {
		String web = "https://play.google.com/store/apps/details?id=com.velneza.freeappmagic";
		// Only the web URL resolves; with checkActivities on, starting an intent without a
		// registered handler fails.
		shadowOf(context().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), sharer());
		shadowOf((android.app.Application) context()).checkActivities(true);
		return web;
	}

	@Test
	public void shareByFacebookEmailOrTwitterRecordsEachNoCloses() {
		Intent fb = next(click(MVShare.class, R.id.facebookBtn));
		assertEquals(FacebookConnect.class.getName(), fb.getComponent().getClassName());
		assertEquals(SHARED, fb.getStringExtra("message"));
		Intent mail = next(click(MVShare.class, R.id.emailBtn));
		// Email goes through a chooser titled "Email" that wraps the ACTION_SEND intent read
		// below.
		assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
		assertEquals("Email", mail.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		Intent send = mail.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(SHARED, send.getStringExtra(Intent.EXTRA_TEXT));
		Intent tweet = next(click(MVShare.class, R.id.twitterBtn));
		// Twitter is addressed by an explicit component of its app.
		assertEquals("com.twitter.android.PostActivity", tweet.getComponent().getClassName());
		assertEquals(SHARED, tweet.getStringExtra(Intent.EXTRA_TEXT));
		MVShare no = click(MVShare.class, R.id.redButton);
		assertTrue(no.isFinishing());
		assertNull(next(no));
		// Each route counts on its own key, once per click.
		for (String way : new String[] { "Facebook", "Email", "Twitter" })
			assertEquals(way, 1, done("MVShare-" + way));
	}

	@Test
	public void twitterWithoutItsAppFallsBackToPlainShare() {
		// Only an implicit plain-text send resolves here, so the explicit Twitter component fails
		// and the screen must start the plain share instead.
		shadowOf(context().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_SEND).setType("text/plain"), sharer());
		shadowOf((android.app.Application) context()).checkActivities(true);
		MVShare share = click(MVShare.class, R.id.twitterBtn);
		Intent plain = next(share);
		assertNull(plain.getComponent());
		assertEquals(Intent.ACTION_SEND, plain.getAction());
		assertEquals("text/plain", plain.getType());
		assertEquals(SHARED, plain.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(share.isFinishing());
		assertEquals(1, done("MVShare-Twitter"));
	}

	/**
	 * A resolver entry with a made-up package, used to make chosen intents resolvable.
	 */
	static ResolveInfo sharer() {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "org.sharer";
		info.activityInfo.name = "org.sharer.Send";
		return info;
	}

	@Test
	public void offlineRefusesRateFacebookAndTwitterButEmailStillWorks() {
		TestSupport.noNetwork();
		// First column 0 builds the rate screen and 1 the share screen; the second is the button
		// clicked.
		int[][] choices = { { 0, R.id.greenButton }, { 1, R.id.facebookBtn }, { 1, R.id.twitterBtn } };
		for (int[] c : choices) {
			ShadowToast.reset();
			Activity a = c[0] == 0 ? click(MVRate.class, c[1]) : click(MVShare.class, c[1]);
			assertEquals(a.getString(R.string.NO_CONNECTION_THIRD_PARTY), ShadowToast.getTextOfLatestToast());
			assertNull(next(a));
			assertFalse(a.isFinishing());
		}
		// None of the refused actions may be counted.
		assertEquals(0, done("MVRate") + done("MVShare-Facebook") + done("MVShare-Twitter"));
		// Email needs no connection, so its chooser still opens offline.
		assertEquals(Intent.ACTION_CHOOSER, next(click(MVShare.class, R.id.emailBtn)).getAction());
	}

	@Test
	public void likeOpensFacebookOrTwitterPageAndRecordsNoCloses() {
		assertEquals("http://links.example/facebook-fans", next(click(MVLike.class, R.id.facebookBtn)).getDataString());
		assertEquals("http://links.example/twitter-follow", next(click(MVLike.class, R.id.twitterBtn)).getDataString());
		MVLike no = click(MVLike.class, R.id.redButton);
		assertTrue(no.isFinishing());
		assertNull(next(no));
		assertEquals(1, done("MVLike-Facebook"));
		assertEquals(1, done("MVLike-Twitter"));
	}

	@Test
	public void facebookSignInFailsAloneAndSignedInSessionPostsOnce() throws Exception {
		Intent share = next(click(MVShare.class, R.id.facebookBtn));
		FacebookConnect fc = Robolectric.buildActivity(FacebookConnect.class, share).setup().get();
		// The connecting message is read from the screen's own window, before any login finishes.
		assertEquals("Saving to Facebook...", text(fc.getWindow().getDecorView(), R.id.connectingMessage));
		// Sign-in attempted on launch fails in the test environment and shows the login error
		// toast.
		assertEquals(fc.getString(R.string.Login_Error), ShadowToast.getTextOfLatestToast());
		fc.loginSuccess(new Facebook());
		assertEquals(fc.getString(R.string.Saved_), ShadowToast.getTextOfLatestToast());
		fc.loginSuccess(new Facebook());
		// The second loginSuccess must not post again: exactly one RestApi log line, carrying the
		// status text.
		assertEquals(1, ShadowLog.getLogsForTag("RestApi").size());
		assertEquals("status " + SHARED, ShadowLog.getLogsForTag("RestApi").get(0).msg);
		TestSupport.waitFor(fc::isFinishing);
		for (int i = 0; i < 3; i++)
			Robolectric.buildActivity(FacebookConnect.class, share).setup().pause().stop().destroy();
		// Four opens: the first screen plus the three full lifecycles above.
		assertEquals("4", opens(FacebookConnect.class));
	}

	@Test
	public void discoverStoresFeedListsItAndOpensTappedApp() throws Exception {
		TestSupport.online();
		DiscoverApps d = Robolectric.buildActivity(DiscoverApps.class).setup().get();
		ListView list = (ListView) d.findViewById(R.id.list);
		// The list shows only once the download from the stub server has finished, so the test
		// waits for that.
		TestSupport.waitFor(() -> list.getVisibility() == View.VISIBLE);
		assertEquals(3, list.getAdapter().getCount());
		// The three downloaded apps are also stored, so a new helper on the same context sees them
		// in the same order as the list.
		Cursor c = new DBHelper(d).open().fetchApps();
		assertEquals(3, c.getCount());
		c.moveToPosition(1);
		assertEquals("market://details?id=com.example.tides", c.getString(c.getColumnIndex("url")));
		c.close();
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Tide Tables", text(row, R.id.title));
		assertEquals("Utility", text(row, R.id.appType));
		// The description is shown as plain text, with the ampersand and angle brackets unchanged.
		assertEquals("High & low tides for <every> coast, offline.", text(row, R.id.description));
		ImageView image = (ImageView) row.findViewById(R.id.image);
		// The image loads in the background, so the test waits for its drawable before clicking.
		TestSupport.waitFor(() -> image.getDrawable() != null);
		list.performItemClick(row, 1, 1);
		assertEquals("market://details?id=com.example.tides", next(d).getDataString());
		assertEquals("1", opens(DiscoverApps.class));
	}

	@Test
	public void discoverOfflineShowsStoredListOrMessage() throws Exception {
		TestSupport.noNetwork();
		DiscoverApps empty = Robolectric.buildActivity(DiscoverApps.class).setup().get();
		String required = empty.getString(R.string.CONNECTION_REQUIRED_MESSAGE);
		// Offline with nothing stored: a toast plus the message view, with the list not shown.
		assertEquals(required, ShadowToast.getTextOfLatestToast());
		TextView message = (TextView) empty.findViewById(R.id.textview);
		assertEquals(View.VISIBLE, message.getVisibility());
		assertEquals(empty.getString(R.string.NO_CONNECTION_THIRD_PARTY), message.getText().toString());
		DBHelper db = new DBHelper(context()).open();
		db.insertApp("Stored", "Kept", new URL("http://img.apps.example/other1.png"), "market://details?id=stored", "Game");
		db.close();
		ShadowToast.reset();
		// A stored row lets the offline screen show the list, while still giving the same toast.
		DiscoverApps stored = Robolectric.buildActivity(DiscoverApps.class).setup().get();
		assertEquals(required, ShadowToast.getTextOfLatestToast());
		ListView list = (ListView) stored.findViewById(R.id.list);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals("Stored", text(list.getAdapter().getView(0, null, list), R.id.title));
	}

	@Test
	public void cancellingDiscoverLoadingClosesScreen() {
		TestSupport.online();
		DiscoverApps d = Robolectric.buildActivity(DiscoverApps.class).setup().get();
		ShadowDialog.getLatestDialog().cancel();
		// Idling runs the dialog's cancel handling, which must finish the screen.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(d.isFinishing());
	}
}

/*
 * Tests the landing screen: the launch with its splash and loading dialog, paging between the days
 * and More Apps, the snap of the page offset, taps, the More Apps grid, keys, marketing-screen
 * counting across opens, offline retrying and the daily reminder alarm. The helpers inject raw
 * MotionEvents and advance the main looper's virtual clock, so the snap animation runs only as far
 * as idle() allows. Going by the offsets asserted below, a page value of 0 is today, 1 yesterday,
 * 2 More Apps and -1 tomorrow. The @Before hook resets a static flag so that one test's back key
 * cannot hide the splash in another test.
 */
package com.velneza.freeappmagic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.velneza.common.appdata.AppData;
import com.velneza.common.discover.DiscoverApps;
import com.velneza.freeappmagic.activities.FreeAppMagic;
import com.velneza.freeappmagic.activities.Info;
import com.velneza.freeappmagic.activities.MVRate;
import com.velneza.freeappmagic.activities.MVShare;
import com.velneza.freeappmagic.activities.landing.LandingActivity;
import com.velneza.freeappmagic.services.LocalNotification;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LandingActivityTest {

	/** The stub's day apps (stubs/data/apps.tsv), given to days by epoch day modulo 6. */
	static final String[] TITLES = {"Block Puzzle Quest", "Quick Notes Pad", "Star Gazer Map", "Pixel Runner",
			"Cloud Watch Weather", "Kitchen Helper"};
	/**
	 * Suffixes of the apps' store ids: a day's app opens the store with id com.example.<suffix>.
	 */
	static final String[] IDS = {"puzzle", "notes", "stargazer", "runner", "weather", "recipes"};
	/** Their ratings 4.5, 3.4, 4.8, 2.0, 4.1, 3.9 as stars: + full, h half, - empty. */
	static final String[] STARS = {"++++h", "+++h-", "++++h", "++---", "++++-", "+++h-"};

	Context ctx = TestSupport.context();

	@Before
	public void resetSplashRequest() throws Exception {
		// skipSplashNextTime is a private static field that the back key sets; reflection clears
		// it because static state outlives each activity.
		Field f = LandingActivity.class.getDeclaredField("skipSplashNextTime");
		f.setAccessible(true);
		f.setBoolean(null, false);
	}

	static int day(int days) {
		// floorMod keeps the index within 0..5 for negative offsets too. For example, epoch day
		// 20000 gives 20000 - 19998 = 2, which is "Star Gazer Map".
		return (int) Math.floorMod(LocalDate.now().plusDays(days).toEpochDay(), 6L);
	}

	static String date(int days) {
		return MSDate.FAMDateString(days);
	}

	static String text(Activity a, int id) {
		return "" + ((TextView) a.findViewById(id)).getText();
	}

	static String stars(Activity a) {
		StringBuilder b = new StringBuilder();
		for (int id : new int[] {R.id.rating1, R.id.rating2, R.id.rating3, R.id.rating4, R.id.rating5}) {
			ImageView star = (ImageView) a.findViewById(id);
			int res = star.getDrawable() == null ? 0 : shadowOf(star.getDrawable()).getCreatedFromResId();
			// '0' means no drawable or some other resource, as on the More Apps page.
			b.append(res == R.drawable.star_large_on ? '+' : res == R.drawable.star_large_half ? 'h'
					: res == R.drawable.star_large_off ? '-' : '0');
		}
		return b.toString();
	}

	static int width() {
		return Global.deviceDimensions().x;
	}

	static void touch(Activity a, int action, float x, float y) {
		// downTime, eventTime and metaState are all 0; only the action and the position matter
		// here.
		a.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	static void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** A finger drag by dx pixels, starting off the edge strips, released and snapped. */
	static void drag(Activity a, float dx) {
		// A drag to the right starts 40 px from the left edge, and a drag to the left starts 40 px
		// from the right edge. Either way it begins outside the 3 px edge taps used below.
		float x = dx > 0 ? 40 : width() - 40;
		touch(a, MotionEvent.ACTION_DOWN, x, 200);
		touch(a, MotionEvent.ACTION_MOVE, x + dx, 200);
		touch(a, MotionEvent.ACTION_UP, x + dx, 200);
		// One second of virtual time lets the snap animation run to its end.
		idle(1000);
	}

	/** A tap at x, then the snap. */
	static void tap(Activity a, float x, float y) {
		touch(a, MotionEvent.ACTION_DOWN, x, y);
		touch(a, MotionEvent.ACTION_UP, x, y);
		idle(1000);
	}

	static void tapLeftEdge(Activity a) {
		// x = 3 lies in the left edge strip; as the tests show, a tap there moves one page toward
		// yesterday and More Apps, and the right edge moves toward tomorrow.
		tap(a, 3, 200);
	}

	static void tapRightEdge(Activity a) {
		tap(a, width() - 3, 200);
	}

	static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	static SharedPreferences stats() {
		return TestSupport.context().getSharedPreferences("activityStats", 0);
	}

	@Test
	public void launchShowsSplashAndLoadingThenTodaysApp() throws Exception {
		TestSupport.online();
		LandingActivity a = Robolectric.buildActivity(LandingActivity.class).setup().get();
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(ShadowDialog.getShownDialogs().contains(dialog));
		assertEquals(ctx.getString(R.string.LOADING), "" + shadowOf(dialog).getMessage());
		TestSupport.waitFor(() -> AppData.hasDataFull());
		assertEquals(TITLES[day(0)], AppData.get(date(0), "appTitle"));
		// Two seconds of virtual time for the splash fade; the icon wait below covers the
		// downloads.
		idle(2000);
		TestSupport.waitFor(() -> {
			for (int id : new int[] {R.id.iconLeft, R.id.iconCentre, R.id.iconRight})
				if (!(((ImageView) a.findViewById(id)).getDrawable() instanceof BitmapDrawable))
					return false;
			return true;
		});
		assertFalse(dialog.isShowing());
		View splash = a.findViewById(R.id.splashImageView);
		assertEquals(View.GONE, splash.getVisibility());
		// The splash was faded out by an AlphaAnimation that has ended.
		assertTrue(splash.getAnimation() instanceof AlphaAnimation && splash.getAnimation().hasEnded());
		assertEquals("TODAY", text(a, R.id.headline_textview));
		assertEquals(TITLES[day(0)], text(a, R.id.title));
		assertEquals(STARS[day(0)], stars(a));
	}

	@Test
	public void pagingMovesBetweenTheDaysAndMoreApps() throws Exception {
		Activity a = TestSupport.launchWithData();
		drag(a, 60);
		assertEquals("YESTERDAY", text(a, R.id.headline_textview));
		assertEquals(TITLES[day(-1)], text(a, R.id.title));
		assertEquals(STARS[day(-1)], stars(a));
		tapLeftEdge(a);
		assertEquals("MORE APPS", text(a, R.id.headline_textview));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.velnezaLogo).getVisibility());
		// The More Apps page shows no stars, an empty title and an invisible logo.
		assertEquals("00000", stars(a));
		assertEquals("", text(a, R.id.title));
		// A tile is as tall as its row shows it.
		View top = (View) a.findViewById(R.id.tile0).getParent(), bottom = (View) a.findViewById(R.id.tile5).getParent();
		int[] at = new int[2];
		bottom.getLocationInWindow(at);
		assertTrue(at[1] + bottom.getHeight() <= a.getWindow().getDecorView().getHeight());
		top.getLocationInWindow(at);
		shadowOf(a).clearNextStartedActivities();
		// A tap at a quarter of the width, 90% of the way down the top row, hits tile0, the chess
		// app.
		tap(a, width() * 0.25f, at[1] + top.getHeight() * 0.9f);
		assertEquals("com.example.chess", next(a).getData().getQueryParameter("id"));
		tapRightEdge(a);
		assertEquals("YESTERDAY", text(a, R.id.headline_textview));
		assertEquals(View.VISIBLE, a.findViewById(R.id.velnezaLogo).getVisibility());
		drag(a, -100);
		assertEquals("TODAY", text(a, R.id.headline_textview));
		assertEquals(TITLES[day(0)], text(a, R.id.title));
		tapRightEdge(a);
		// Before 17:00 local time the next page is headed TONIGHT, and from then on TOMORROW.
		assertEquals(new Date().getHours() < 17 ? "TONIGHT" : "TOMORROW", text(a, R.id.headline_textview));
		assertEquals(STARS[day(1)], stars(a));
	}

	@Test
	public void tomorrowShowsCountdownAndTapSaysTooSoon() throws Exception {
		Activity a = TestSupport.launchWithData();
		tapRightEdge(a);
		// Tomorrow's title is an HH:MM:SS countdown instead of the app name.
		assertTrue(text(a, R.id.title).matches("\\d\\d:\\d\\d:\\d\\d"));
		shadowOf(a).clearNextStartedActivities();
		tap(a, width() / 2f, 200);
		// The toast follows the same 17:00 cutoff as the headline.
		int msg = new Date().getHours() < 17 ? R.string.TOO_SOON_TODAY : R.string.TOO_SOON_TOMORROW;
		assertEquals(ctx.getString(msg), ShadowToast.getTextOfLatestToast());
		// The tap still counts one view of tomorrow's app, keyed by its date, although nothing
		// opens.
		assertEquals(1, stats().getInt("APPVIEW[" + date(1) + "]", 0));
		assertNull(next(a));
	}

	@Test
	public void tapOnTodayOrYesterdayOpensTheAppPage() throws Exception {
		Activity a = TestSupport.launchWithData();
		shadowOf(a).clearNextStartedActivities();
		tap(a, width() / 2f, 200);
		Intent i = next(a);
		assertEquals(FreeAppMagic.class.getName(), i.getComponent().getClassName());
		assertEquals(date(0), i.getStringExtra("dateString"));
		tapLeftEdge(a);
		tap(a, width() / 2f, 200);
		assertEquals(date(-1), next(a).getStringExtra("dateString"));
	}

	@Test
	public void moreAppsTilesShowTheDataAndOpenTheStore() throws Exception {
		Activity a = TestSupport.launchWithData();
		tapLeftEdge(a);
		tapLeftEdge(a);
		// Row by row, the left tiles are fixed apps and the right tiles are the apps from 2, 3 and
		// 4 days ago.
		String[] expected = {"Pocket Chess", TITLES[day(-2)], "Bright Torch", TITLES[day(-3)], "Budget Buddy",
				TITLES[day(-4)]};
		int[] tiles = {R.id.tile0, R.id.tile1, R.id.tile2, R.id.tile3, R.id.tile4, R.id.tile5};
		TestSupport.waitFor(() -> {
			for (int t : tiles)
				if (!(((ImageView) a.findViewById(t).findViewById(R.id.icon)).getDrawable() instanceof BitmapDrawable))
					return false;
			return true;
		});
		for (int t = 0; t < 6; t++)
			assertEquals(expected[t], "" + ((TextView) a.findViewById(tiles[t]).findViewById(R.id.title)).getText());
		View grid = (View) a.findViewById(R.id.tile0).getParent().getParent();
		// The grid's height is split into three rows. A tap at 75% of the width and 1.5 rows below
		// the headline lands on the right tile of the middle row, tile3, which is the app from
		// three days ago.
		float rowH = grid.getMeasuredHeight() / 3f;
		float top = LandingActivity.headlineHeight();
		shadowOf(a).clearNextStartedActivities();
		tap(a, width() * 0.75f, top + rowH * 1.5f);
		Uri store = next(a).getData();
		assertEquals("https", store.getScheme());
		assertEquals("/store/apps/details", store.getPath());
		assertEquals("com.example." + IDS[day(-3)], store.getQueryParameter("id"));

		TestSupport.noNetwork();
		// Offline, tapping tile0 starts nothing and shows the third-party connection toast.
		tap(a, width() * 0.25f, top + rowH * 0.5f);
		assertNull(next(a));
		assertEquals(ctx.getString(R.string.NO_CONNECTION_THIRD_PARTY), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void keysOpenInfoAndDiscoverAndBackSkipsTheNextSplash() throws Exception {
		Activity a = TestSupport.launchWithData();
		// Back is handled, with onKeyDown returning true, and finishes the activity. The next
		// launch skips the splash: it is left INVISIBLE with no animation. The launch after that
		// shows the normal GONE state, so the skip lasts for one launch only.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(a.isFinishing());
		Activity b = Robolectric.buildActivity(LandingActivity.class).setup().get();
		assertEquals(View.INVISIBLE, b.findViewById(R.id.splashImageView).getVisibility());
		assertNull(b.findViewById(R.id.splashImageView).getAnimation());
		Activity c = Robolectric.buildActivity(LandingActivity.class).setup().get();
		assertEquals(View.GONE, c.findViewById(R.id.splashImageView).getVisibility());

		shadowOf(c).clearNextStartedActivities();
		c.openOptionsMenu();
		// settle() lets the menu action run before the started activity is read.
		TestSupport.settle();
		assertEquals(Info.class.getName(), next(c).getComponent().getClassName());
		// The search key opens DiscoverApps.
		c.onKeyDown(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
		assertEquals(DiscoverApps.class.getName(), next(c).getComponent().getClassName());
	}

	/** The marketing screen that the n-th app-open report of this test named ("null" for none). */
	static String answer(int n) throws Exception {
		// The log keeps every item written during the test, so the n-th "marketingIntentName:"
		// line belongs to the n-th open; the wait lasts until at least n such lines exist.
		List<String> named = new ArrayList<String>();
		TestSupport.waitFor(() -> {
			named.clear();
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RegisterAppOpenDelegate"))
				if (item.msg.startsWith("marketingIntentName:"))
					named.add(item.msg.substring("marketingIntentName:".length()));
			return named.size() >= n;
		});
		return named.get(n - 1);
	}

	/** The n-th open: the report is answered, an app page is looked at, and the main page shows again. */
	static String openLookAndComeBack(int n) throws Exception {
		// Only onCreate runs before the report is awaited. The rest is a visible cycle, a stop and
		// restart as if returning from an app page, and a destroy so the next open builds a new
		// instance.
		ActivityController<LandingActivity> c = Robolectric.buildActivity(LandingActivity.class).create();
		String named = answer(n);
		c.start().postCreate(null).resume().visible();
		c.pause().stop().restart().start().resume();
		c.pause().stop().destroy();
		return named;
	}

	@Test
	public void mainPageViewsAddUpAcrossOpensToTheMarketingScreen() throws Exception {
		TestSupport.online();
		// Opens 1 and 2 name no screen and open 3 names MVRate. Marking MVRate as done makes open
		// 4 name none and open 5 name MVShare.
		for (int open = 1; open <= 2; open++)
			assertEquals("null", openLookAndComeBack(open));
		assertEquals(MVRate.class.getName(), openLookAndComeBack(3));
		stats().edit().putInt("hasDone[MVRate]", 1).commit();
		assertEquals("null", openLookAndComeBack(4));
		assertEquals(MVShare.class.getName(), openLookAndComeBack(5));
	}

	@Test
	public void withoutServersTheDialogRetriesAndNoPromptOpens() throws Exception {
		TestSupport.serversDown();
		// The counter is seeded at 3; the offline launch raises it to 4 but opens no marketing
		// screen.
		stats().edit().putInt("loadsSinceLastMarketingView", 3).commit();
		Activity a = Robolectric.buildActivity(LandingActivity.class).setup().get();
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		String retrying = ctx.getString(R.string.NO_CONNECTION_RETRYING_MESSAGE);
		TestSupport.waitFor(() -> retrying.equals("" + shadowOf(dialog).getMessage()));
		TestSupport.settle();
		assertTrue(dialog.isShowing());
		// Drains every started activity; any intent with an explicit component would mean a screen
		// had opened.
		for (Intent i; (i = next(a)) != null;)
			assertNull(i.getComponent());
		assertEquals(4, stats().getInt("loadsSinceLastMarketingView", -1));
	}

	@Test
	public void dailyReminderRefreshesDataAndNotifies() throws Exception {
		TestSupport.serversDown();
		Activity a = Robolectric.buildActivity(LandingActivity.class).setup().get();
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		// The launch schedules a repeating RTC_WAKEUP alarm, once a day at
		// Global.notificationHour() on the hour, with its first trigger within the next 24 hours.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.triggerAtTime);
		assertEquals(Global.notificationHour(), at.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, at.get(Calendar.MINUTE));
		long ahead = alarm.triggerAtTime - System.currentTimeMillis();
		assertTrue(ahead > 0 && ahead <= AlarmManager.INTERVAL_DAY);
		TestSupport.waitFor(() -> ctx.getString(R.string.NO_CONNECTION_RETRYING_MESSAGE)
				.equals("" + shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage()));

		TestSupport.online();
		// The alarm's saved intent is handed straight to LocalNotification, as the alarm would
		// deliver it. Now that the servers are up, the data refreshes, the open screen shows
		// today's app and one notification is posted that opens LandingActivity.
		new LocalNotification().onReceive(ctx, shadowOf(alarm.operation).getSavedIntent());
		TestSupport.waitFor(() -> AppData.hasDataFull());
		TestSupport.settle();
		assertEquals(TITLES[day(0)], text(a, R.id.title));
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> posted = shadowOf(nm).getAllNotifications();
		assertEquals(1, posted.size());
		Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
		assertEquals(LandingActivity.class.getName(), open.getComponent().getClassName());
	}

	@Test
	public void snapRoundsToTheNearestPageWithinOnePageAndTheEnds() throws Exception {
		LandingActivity a = (LandingActivity) TestSupport.launchWithData();
		// From today, a 40 px drag right and a 50 px drag left both snap back to 0, while a 50 px
		// drag right lands on yesterday.
		drag(a, 40);
		assertEquals(0f, a.offset, 0f);
		drag(a, -50);
		assertEquals(0f, a.offset, 0f);
		drag(a, 50);
		assertEquals(1f, a.offset, 0f);
		drag(a, -100);
		assertEquals(0f, a.offset, 0f);
		// The move goes 260 px in total, yet the live offset reads 1: a drag moves at most one
		// page from where it started.
		touch(a, MotionEvent.ACTION_DOWN, 40, 200);
		touch(a, MotionEvent.ACTION_MOVE, 200, 200);
		touch(a, MotionEvent.ACTION_MOVE, 300, 200);
		assertEquals(1f, a.offset, 1e-6f);
		touch(a, MotionEvent.ACTION_UP, 300, 200);
		idle(1000);
		tapLeftEdge(a);
		// On More Apps, pressing the left edge leaves the offset at 2, the last page.
		touch(a, MotionEvent.ACTION_DOWN, 3, 200);
		assertEquals(2f, a.offset, 0f);
		touch(a, MotionEvent.ACTION_UP, 3, 200);
		// A 300 px drag back from page 2 stops one page away, at 1.
		drag(a, -300);
		assertEquals(1f, a.offset, 1e-6f);
		tapRightEdge(a);
		tapRightEdge(a);
		touch(a, MotionEvent.ACTION_DOWN, width() - 3, 200);
		// On tomorrow, pressing the right edge leaves the offset at -1, the other end.
		assertEquals(-1f, a.offset, 0f);
		touch(a, MotionEvent.ACTION_UP, width() - 3, 200);
		tapLeftEdge(a);
		assertEquals(0f, a.offset, 0f);
		touch(a, MotionEvent.ACTION_DOWN, 3, 200);
		// An edge press starts the move at once. The offset is 0.6 on the press, 0.8 after 50 ms,
		// and 1 once the animation ends.
		assertEquals(0.6f, a.offset, 1e-6f);
		idle(50);
		assertEquals(0.8f, a.offset, 1e-6f);
		idle(1000);
		assertEquals(1f, a.offset, 0f);
	}

	@Test
	public void starsAreFullHalfOrEmptyByTheRating() throws Exception {
		Activity a = TestSupport.launchWithData();
		// Overwrites the stored rating for yesterday, today and tomorrow; each page then shows it
		// when it is paged to again.
		for (int d = -1; d <= 1; d++)
			ctx.getSharedPreferences("appPrefNew" + date(d), 0).edit()
					.putString("appUserRating", d == -1 ? "3.3" : d == 0 ? "5.0" : "3.4").commit();
		tapLeftEdge(a);
		// A rating of 3.3 gives three full stars and no half, and 5.0 below gives five full stars.
		assertEquals("+++--", stars(a));
		tapRightEdge(a);
		assertEquals("+++++", stars(a));
		tapRightEdge(a);
		assertEquals("+++h-", stars(a));
	}
}

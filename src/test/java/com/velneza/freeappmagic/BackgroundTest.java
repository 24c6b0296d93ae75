/*
 * Exercises the app's background side: push registration and push messages, the data-refresh
 * AlarmService, the two full-screen viewers and the banner/ad service's routing to result screens.
 * The helpers deliver broadcasts like the system does, read shared preferences and drain
 * Robolectric's queues of started services, activities and broadcasts. Most tests first set the
 * stub servers' state through TestSupport (online, serversDown, launchWithData). Reading
 * getNextStartedService or getNextStartedActivity consumes the entry, so each check sees only
 * starts made since the previous read.
 */
package com.velneza.freeappmagic;

import static com.velneza.freeappmagic.TestSupport.context;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.calldorado.android.ad.BannerLoadingService;
import com.calldorado.android.ui.AfterCallActivity;
import com.calldorado.android.ui.NoResultActivity;
import com.calldorado.android.ui.ResultActivity;
import com.velneza.common.appdata.AppData;
import com.velneza.freeappmagic.activities.FullScreenDescription;
import com.velneza.freeappmagic.activities.FullScreenSingleImage;
import com.velneza.freeappmagic.activities.landing.LandingActivity;
import com.velneza.freeappmagic.services.AlarmService;
import com.velneza.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import c.cON;

/** Push registration and messages, the data refresh service, the full-screen viewers and the ad service. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

	/**
	 * The action of the intent that carries a registration result (an id, an error or an
	 * unregistration) back to the app.
	 */
	static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

	static Application app() {
		return (Application) context();
	}

	/** Delivers a broadcast the way the system does and runs the main looper. */
	static void send(Intent intent) {
		// addCategory changes the caller's intent as well. idle() runs the receiver and anything
		// it posts before the caller asserts.
		context().sendBroadcast(intent.addCategory(context().getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Intent push(String payload) {
		return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("payload", payload);
	}

	static SharedPreferences prefs(String name) {
		return context().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	static boolean registered() {
		return PreferenceManager.getDefaultSharedPreferences(context()).getBoolean("hasRegisteredAPN", false);
	}

	/** Whether any service start since the last call asked the push service for an id. */
	static boolean askedForPushId() {
		boolean asked = false;
		// Drains the whole queue, so calling this twice in a row gives false the second time.
		for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null;)
			asked |= "com.google.android.c2dm.intent.REGISTER".equals(i.getAction());
		return asked;
	}

	static long displayEvents() {
		// Counts every matching broadcast recorded since the test began, not since the last call,
		// so "== 1" means exactly one refresh broadcast in the whole test.
		return shadowOf(app()).getBroadcastIntents().stream()
				.filter(i -> AlarmService.BROADCAST_ACTION.equals(i.getAction())).count();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void registrationIdIsStoredUploadedAndStopsAsking() throws Exception {
		// The first launch asks the push service for an id. A registration result then stores the
		// id in c2dmPref, uploads it to the stub and sets hasRegisteredAPN. The second launch no
		// longer asks.
		TestSupport.launchWithData();
		assertTrue(askedForPushId());
		// nanoTime makes the id unique, so containsValue on the stub's token map cannot match an
		// id left by another test.
		String id = "reg-" + System.nanoTime();
		send(new Intent(REGISTRATION).putExtra("registration_id", id));
		assertEquals(id, prefs("c2dmPref").getString("registrationKey", null));
		assertTrue(StubServer.tokens().containsValue(id));
		assertTrue(registered());
		TestSupport.launchWithData();
		assertFalse(askedForPushId());
		// Cancels the AppData loads started by the two launches.
		AppData.cancelRequests();
	}

	@Test
	public void registrationErrorsStoreNothingAndFailedUploadKeepsAsking() throws Exception {
		TestSupport.online();
		String id = "reg-" + System.nanoTime();
		// A result carrying an error extra, or an unregistered extra, stores and uploads nothing,
		// even though a registration_id is present.
		send(new Intent(REGISTRATION).putExtra("registration_id", id).putExtra("error", "SERVICE_NOT_AVAILABLE"));
		send(new Intent(REGISTRATION).putExtra("registration_id", id).putExtra("unregistered", "com.velneza.freeappmagic"));
		assertNull(prefs("c2dmPref").getString("registrationKey", null));
		assertFalse(StubServer.tokens().containsValue(id));
		assertFalse(registered());
		// With the servers down the id is still stored, but the upload fails and hasRegisteredAPN
		// stays false, so a later launch keeps asking.
		TestSupport.serversDown();
		send(new Intent(REGISTRATION).putExtra("registration_id", id));
		assertEquals(id, prefs("c2dmPref").getString("registrationKey", null));
		assertFalse(registered());
	}

	static Notification notification() {
		NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
		// Reads notification id 0; each push in these tests is looked up under that same id.
		return shadowOf(nm).getNotification(0);
	}

	static String body(Notification n) {
		// The notification's RemoteViews are inflated into a throwaway parent so the body TextView
		// can be read.
		FrameLayout parent = new FrameLayout(context());
		return ((TextView) n.contentView.apply(context(), parent).findViewById(R.id.contentview_text)).getText().toString();
	}

	@Test
	public void pushMessageNotifiesSubjectAndBodyAndOpensLanding() {
		send(push("{\"alert\":{\"subject\":\"Sale\",\"body\":\"New apps\"}}"));
		Notification n = notification();
		assertEquals("Sale", n.tickerText.toString());
		assertEquals("New apps", body(n));
		// getSavedIntent gives the intent wrapped inside the PendingIntent.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(LandingActivity.class.getName(), open.getComponent().getClassName());
		// A later push opens with its own payload.
		send(push("{\"alert\":{\"subject\":\"Later\",\"body\":\"More\"}}"));
		// The content intent carries the later push's own payload extra, not the first one's.
		assertTrue(shadowOf(notification().contentIntent).getSavedIntent().getStringExtra("payload").contains("Later"));
	}

	@Test
	public void missingOrBrokenPushPayloadFallsBackToAppTexts() {
		String name = context().getString(R.string.SHORT_APP_NAME);
		String reminder = context().getString(R.string.LOCAL_REMINDER_MESSAGE_ANDROID);
		// Each row holds a payload and the expected ticker. A null payload and truncated JSON both
		// fall back to the app name, and a subject with no body keeps the subject. In all three
		// rows the body is the local reminder text.
		String[][] cases = { { null, name }, { "{\"alert\":", name }, { "{\"alert\":{\"subject\":\"Only\"}}", "Only" } };
		for (String[] c : cases) {
			send(push(c[0]));
			assertEquals(c[1], notification().tickerText.toString());
			assertEquals(reminder, body(notification()));
		}
	}

	@Test
	public void alarmServiceRefreshesDataStoresFirstRecordAndBroadcasts() throws Exception {
		TestSupport.online();
		// startCommand(flags 0, startId 1) runs one start of the service.
		Robolectric.buildService(AlarmService.class).create().startCommand(0, 1);
		TestSupport.waitFor(() -> AppData.hasDataFull() && displayEvents() == 1);
		// FAMDateString(1) is tomorrow's date key; the service copies that day's appId and
		// appTitle into appPrefNew1.
		String tomorrow = MSDate.FAMDateString(1);
		assertEquals(AppData.get(tomorrow, "appId"), prefs("appPrefNew1").getString("appId", null));
		assertEquals(AppData.get(tomorrow, "appTitle"), prefs("appPrefNew1").getString("appTitle", null));
	}

	@Test
	public void alarmServiceKeepsStoredPresentAndFailedDownloadStoresAndSendsNothing() throws Exception {
		TestSupport.serversDown();
		// The controller is kept so the wait can check that the service stopped itself, which
		// marks the end of the failed download.
		ServiceController<AlarmService> down = Robolectric.buildService(AlarmService.class).create().startCommand(0, 1);
		TestSupport.waitFor(() -> shadowOf(down.get()).isStoppedBySelf());
		assertEquals(0, displayEvents());
		assertTrue(prefs("appPrefNew1").getAll().isEmpty());
		// Seeds a stored record; the successful refresh below still sends its broadcast but leaves
		// appTitle as "Kept".
		prefs("appPrefNew1").edit().putInt("appPresentNo", 7).putString("appTitle", "Kept").commit();
		TestSupport.online();
		Robolectric.buildService(AlarmService.class).create().startCommand(0, 1);
		TestSupport.waitFor(() -> displayEvents() == 1);
		assertEquals("Kept", prefs("appPrefNew1").getString("appTitle", null));
	}

	static void displayEvent() {
		// The same action and extra the viewers react to; idle() lets the receiver finish the
		// activity.
		context().sendBroadcast(new Intent(AlarmService.BROADCAST_ACTION).putExtra("notification", "Cache Updated"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void descriptionShowsTextAndClosesOnButtonOrDisplayEvent() {
		Intent show = new Intent(context(), FullScreenDescription.class).putExtra("descriptionText", "All about it");
		Activity a = Robolectric.buildActivity(FullScreenDescription.class, show).setup().get();
		assertEquals("All about it", text(a, R.id.description));
		a.findViewById(R.id.descriptionCloseBtn).performClick();
		assertTrue(a.isFinishing());
		// A second instance that is not clicked stays open until the broadcast arrives, showing
		// the broadcast alone closes it.
		Activity b = Robolectric.buildActivity(FullScreenDescription.class, show).setup().get();
		assertFalse(b.isFinishing());
		displayEvent();
		assertTrue(b.isFinishing());
	}

	@Test
	public void singleImageShowsDownloadAndClosesOnTapOrDisplayEvent() throws Exception {
		TestSupport.online();
		String url = "https://img.appmaker.example/icon1.png";
		Intent show = new Intent(context(), FullScreenSingleImage.class).putExtra("imagePath", url);
		Activity a = Robolectric.buildActivity(FullScreenSingleImage.class, show).setup().get();
		// The viewer tags its ImageView with the image URL, which is how the view is found here;
		// the wait covers the download from the stub.
		ImageView image = (ImageView) a.getWindow().getDecorView().findViewWithTag(url);
		TestSupport.waitFor(() -> image.getDrawable() != null);
		image.performClick();
		assertTrue(a.isFinishing());
		Activity b = Robolectric.buildActivity(FullScreenSingleImage.class, show).setup().get();
		assertFalse(b.isFinishing());
		displayEvent();
		assertTrue(b.isFinishing());
	}

	static Intent route(int where2go, boolean business, boolean missed) {
		// The three extras the service reads to pick a result screen.
		return new Intent(context(), BannerLoadingService.class).putExtra("where2go", where2go)
				.putExtra("isBusiness", business).putExtra("missedCall", missed);
	}

	static ServiceController<BannerLoadingService> start(Intent intent) {
		return Robolectric.buildService(BannerLoadingService.class, intent).create().startCommand(0, 1);
	}

	@Test
	public void bannerServiceOpensResultScreenBindsAndHoldsAdLoader() {
		// where2go 4, non-business and no missed call opens NoResultActivity with isIncoming
		// false.
		BannerLoadingService service = start(route(4, false, false)).get();
		Intent shown = shadowOf(app()).getNextStartedActivity();
		assertEquals(NoResultActivity.class.getName(), shown.getComponent().getClassName());
		assertFalse(shown.getBooleanExtra("isIncoming", true));
		// Binding returns a LocalBinder whose getService is this same instance; the ad loader set
		// on it is held until clearAdLoader sets it back to null.
		BannerLoadingService bound = ((BannerLoadingService.LocalBinder) service.onBind(shown)).getService();
		assertSame(service, bound);
		cON loader = new cON();
		bound.setAdLoader(loader);
		assertSame(loader, bound.getAdLoader());
		bound.clearAdLoader();
		assertNull(bound.getAdLoader());
	}

	@Test
	public void where2goPicksResultScreenAndOnlyIncomingIsMarked() {
		// Each row is where2go, isBusiness, missedCall, expected screen and expected isIncoming.
		// Only where2go 2 marks the call incoming. For 3, ResultActivity opens only when the call
		// is both business and missed.
		Object[][] routes = { { 2, false, false, AfterCallActivity.class, true },
				{ 3, true, true, ResultActivity.class, false }, { 3, true, false, AfterCallActivity.class, false },
				{ 3, false, true, AfterCallActivity.class, false } };
		for (Object[] r : routes) {
			start(route((Integer) r[0], (Boolean) r[1], (Boolean) r[2]));
			Intent shown = shadowOf(app()).getNextStartedActivity();
			assertEquals(((Class<?>) r[3]).getName(), shown.getComponent().getClassName());
			// The default is the opposite of the expected value, so a missing extra fails the
			// assertion.
			assertEquals(r[4], shown.getBooleanExtra("isIncoming", !(Boolean) r[4]));
		}
		// An intent with no extras, and where2go 5, start no screen at all.
		start(new Intent(context(), BannerLoadingService.class));
		assertNull(shadowOf(app()).getNextStartedActivity());
		start(route(5, true, true));
		assertNull(shadowOf(app()).getNextStartedActivity());
	}
}

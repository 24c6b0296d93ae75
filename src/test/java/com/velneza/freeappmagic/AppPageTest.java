/*
 * Robolectric tests of the app page (FreeAppMagic) with the data TestSupport.launchWithData
 * provides. They open the page for today's app or for a numbered bonus app, read its text views,
 * web views and screenshot images, and press its buttons. Started activities and toasts are read
 * back from the Robolectric shadows, and view counts from the "activityStats" preferences. The
 * last test follows a screenshot tap into FullScreenViewPagerImage and back.
 */
package com.velneza.freeappmagic;

import static com.velneza.freeappmagic.TestSupport.context;
import static com.velneza.freeappmagic.TestSupport.launchWithData;
import static com.velneza.freeappmagic.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.velneza.common.appdata.AppData;
import com.velneza.freeappmagic.activities.FilteredShare;
import com.velneza.freeappmagic.activities.FreeAppMagic;
import com.velneza.freeappmagic.activities.FullScreenViewPagerImage;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The app page (FreeAppMagic): what it shows, download, share and the screenshot viewer. */
@RunWith(RobolectricTestRunner.class)
public class AppPageTest {

	/**
	 * Integer.parseInt and back gives today's key as number text, the same form the server's
	 * dateString has.
	 */
	static final String TODAY = "" + Integer.parseInt(MSDate.FAMDateString());

	/** As LandingActivity.viewApp opens today's app. */
	static Intent today() {
		return new Intent(context(), FreeAppMagic.class).putExtra("dateString", TODAY);
	}

	/** As a bonus caller opens bonus app n. */
	static Intent bonus(int n) {
		// Bonus pages are opened with an empty dateString and the bonus number as text in
		// presentNumber.
		return new Intent(context(), FreeAppMagic.class).putExtra("presentNumber", "" + n).putExtra("dateString", "");
	}

	static ActivityController<FreeAppMagic> open(Intent intent) {
		// setup takes the activity through create, start and resume.
		return Robolectric.buildActivity(FreeAppMagic.class, intent).setup();
	}

	static String text(Activity a, int id) {
		return "" + ((TextView) a.findViewById(id)).getText();
	}

	static String html(Activity a, int id) {
		// The HTML passed to the web view's last loadDataWithBaseURL call.
		return shadowOf((WebView) a.findViewById(id)).getLastLoadDataWithBaseURL().data;
	}

	/** The screenshot ImageViews the page added to its scroll content. */
	static List<ImageView> shots(Activity a) {
		// Only direct ImageView children of the scroll content count as screenshots.
		ViewGroup child = (ViewGroup) a.findViewById(R.id.scrollviewChild);
		List<ImageView> list = new ArrayList<>();
		for (int i = 0; i < child.getChildCount(); i++)
			if (child.getChildAt(i) instanceof ImageView)
				list.add((ImageView) child.getChildAt(i));
		return list;
	}

	@Test
	public void showsTodaysAppAndABonusApp() throws Exception {
		launchWithData();
		FreeAppMagic page = open(today()).get();
		assertEquals(AppData.get(TODAY, "appTitle"), text(page, R.id.appTitle));
		assertEquals(AppData.get(TODAY, "appDev"), text(page, R.id.appDeveloper));
		assertTrue(html(page, R.id.descriptionWebView).contains(AppData.get(TODAY, "appDesc")));
		// One screenshot view for each URL stored for today.
		assertEquals(AppData.getScreenshotUrlStrings(TODAY).length, shots(page).size());

		FreeAppMagic b = open(bonus(2)).get();
		assertEquals("Bright Torch", text(b, R.id.appTitle));
		assertEquals("Lumen Tools", text(b, R.id.appDeveloper));
		assertEquals(3.0f, ((RatingBar) b.findViewById(R.id.rating)).getRating(), 0.01f);
		// The rating count is shown in brackets with a trailing plus.
		assertEquals("(100000+)", text(b, R.id.ratingNum));
		assertEquals("file:///android_asset/", shadowOf((WebView) b.findViewById(R.id.descriptionWebView)).getLastLoadDataWithBaseURL().baseUrl);
		assertTrue(html(b, R.id.descriptionWebView).contains("A one-tap flashlight with strobe and SOS modes."));
		assertTrue(html(b, R.id.reviewWebView).contains("No ads, no fuss."));
		List<ImageView> shots = shots(b);
		assertEquals(1, shots.size());
		ImageView logo = (ImageView) b.findViewById(R.id.logo);
		// The screenshot and the logo are loaded in the background, so the test waits until both
		// have a drawable.
		waitFor(() -> shots.get(0).getDrawable() != null && logo.getDrawable() != null);
	}

	@Test
	public void downloadOpensTheStoreAndCountsTheView() throws Exception {
		launchWithData();
		FreeAppMagic page = open(today()).get();
		page.findViewById(R.id.downloadLL).performClick();
		Intent store = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=" + AppData.get(TODAY, "appId"), store.getDataString());
		String key = "APPSTOREVIEW[" + TODAY + "]";
		// The store view is counted under the key Global.registerView builds for a dated app.
		assertEquals(1, context().getSharedPreferences("activityStats", 0).getInt(key, 0));

		TestSupport.noNetwork();
		page.findViewById(R.id.downloadLL).performClick();
		// Without a network nothing is started and a toast is shown instead.
		assertNull(shadowOf(page).getNextStartedActivity());
		assertEquals(page.getString(R.string.NO_CONNECTION_THIRD_PARTY), ShadowToast.getTextOfLatestToast());
		// The counter stays at 1, so a view counts only when the store actually opens.
		assertEquals(1, context().getSharedPreferences("activityStats", 0).getInt(key, 0));
	}

	@Test
	public void shareOpensTheShareListWithTheAppsMessage() throws Exception {
		launchWithData();
		FreeAppMagic page = open(bonus(2)).get();
		page.findViewById(R.id.shareBtnHolder).performClick();
		Intent share = shadowOf(page).getNextStartedActivity();
		assertEquals(FilteredShare.class.getName(), share.getComponent().getClassName());
		assertEquals("Check out this free app", share.getStringExtra("subject"));
		assertEquals("Bright Torch is free today for Android! I found it with Free App Magic.\n\n"
				+ "Free App Magic - http://bit.ly/FreeAppMagic2013Android\n\n", share.getStringExtra("message"));
		// The Play Store link comes after the app title and a dash.
		assertEquals("Bright Torch - https://play.google.com/store/apps/details?id=com.example.flashlight",
				share.getStringExtra("marketURL"));

		TestSupport.noNetwork();
		page.findViewById(R.id.shareBtnHolder).performClick();
		assertNull(shadowOf(page).getNextStartedActivity());
		// Share also refuses to start without a network, with its own toast text.
		assertEquals(page.getString(R.string.CONNECTION_REQUIRED_MESSAGE), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void screenshotOpensTheViewerAtThatImage() throws Exception {
		launchWithData();
		ActivityController<FreeAppMagic> controller = open(bonus(3));
		FreeAppMagic page = controller.get();
		// Two quick taps on the second screenshot open one viewer.
		shots(page).get(1).performClick();
		shots(page).get(1).performClick();
		Intent open = shadowOf(page).getNextStartedActivity();
		// The second quick tap starts no second viewer.
		assertNull(shadowOf(page).getNextStartedActivity());
		assertEquals(FullScreenViewPagerImage.class.getName(), open.getComponent().getClassName());
		assertEquals("https://img.appmaker.example/shot_portrait1.png", open.getStringExtra("imagePath"));
		assertEquals("bonus3", open.getStringExtra("dateString"));

		// The page is paused before the viewer starts, as it would be when it is covered.
		controller.pause();
		FullScreenViewPagerImage viewer = Robolectric.buildActivity(FullScreenViewPagerImage.class, open).setup().get();
		// Running the main looper's pending work lets the pager settle before its position is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.vpager);
		// The pager opens at the tapped screenshot's index, 1, out of 3 pages.
		assertEquals(1, pager.getCurrentItem());
		assertEquals(3, pager.getAdapter().getCount());
		pager.setCurrentItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, pager.getCurrentItem());
		// The image of page 2 is looked up by the id the viewer gives it.
		ImageView image = (ImageView) viewer.findViewById(12345 + 2);
		waitFor(() -> image.getDrawable() != null);
		assertFalse(viewer.isFinishing());
		// A tap on the full-screen image closes the viewer.
		image.performClick();
		assertTrue(viewer.isFinishing());

		// Back on the app page: the same screenshots, and a tap opens the viewer again.
		controller.resume();
		// Resuming leaves the page with its three screenshots.
		assertEquals(3, shots(page).size());
		shots(page).get(0).performClick();
		assertEquals("https://img.appmaker.example/shot_portrait2.png",
				shadowOf(page).getNextStartedActivity().getStringExtra("imagePath"));
	}
}

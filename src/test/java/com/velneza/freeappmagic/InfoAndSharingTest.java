/*
 * Tests the Info page's rows, the About page and the two filtered app lists that share the app or
 * send feedback. The target helper registers a fake installed app in ShadowPackageManager for
 * plain-text ACTION_SEND. The FilteredShare and FilteredContact screens are built from the intents
 * that Info's rows start, so each list test goes from Info to the list to the chosen app. Click
 * helpers return the next started activity, and null means the click started nothing. stat reads
 * the per-action counters in the activityStats preferences.
 */
package com.velneza.freeappmagic;

import static com.velneza.freeappmagic.TestSupport.context;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velneza.common.feedback.RegisterAppOpenStatistics;
import com.velneza.freeappmagic.activities.About;
import com.velneza.freeappmagic.activities.FilteredContact;
import com.velneza.freeappmagic.activities.FilteredShare;
import com.velneza.freeappmagic.activities.Info;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** The Info page, About, and the share and contact lists (FilteredShare, FilteredContact). */
@RunWith(RobolectricTestRunner.class)
public class InfoAndSharingTest {

	static Info info() {
		return Robolectric.buildActivity(Info.class, new Intent(context(), Info.class)).setup().get();
	}

	/** Clicks a row and returns the screen it started. */
	static Intent click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Returns null when the click only showed a toast, which the offline test relies on.
		return shadowOf(a).getNextStartedActivity();
	}

	/** The menu key opens the options panel (a key event would go to the focused ScrollView here). */
	static void menuKey(Activity a) {
		a.openOptionsMenu();
	}

	static int stat(String key) {
		// Mode 0 is MODE_PRIVATE; a key that was never written reads as 0.
		return context().getSharedPreferences("activityStats", 0).getInt(key, 0);
	}

	/** An installed app, labelled by its process name, that takes a plain-text ACTION_SEND. */
	static void target(String process) {
		ResolveInfo ri = new ResolveInfo();
		// The label is the process name, so list rows read as package names in the assertions.
		ri.nonLocalizedLabel = process;
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = process;
		ri.activityInfo.name = process + ".Send";
		ri.activityInfo.processName = process;
		ri.activityInfo.applicationInfo = new ApplicationInfo();
		ri.activityInfo.applicationInfo.packageName = process;
		ShadowPackageManager pm = shadowOf(context().getPackageManager());
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
		pm.addResolveInfoForIntent(send, ri);
		// The app is registered both without and with CATEGORY_DEFAULT, so it resolves whichever
		// form of the query the list uses.
		pm.addResolveInfoForIntent(new Intent(send).addCategory(Intent.CATEGORY_DEFAULT), ri);
	}

	static ListAdapter rows(Activity a) {
		return ((ListView) a.findViewById(R.id.shareListView)).getAdapter();
	}

	static List<String> labels(Activity a) {
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < rows(a).getCount(); i++)
			labels.add("" + ((TextView) ((ViewGroup) rows(a).getView(i, null, null)).getChildAt(1)).getText());
		return labels;
	}

	/** Clicks the row with this label and returns the intent it sent. */
	static Intent send(Activity a, String label) {
		// The label must be listed; indexOf gives -1 for an absent one.
		rows(a).getView(labels(a).indexOf(label), null, null).performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void infoRowsOpenTheirScreensAndTheMenuKeyClosesInfo() {
		Info info = info();
		Intent share = click(info, R.id.shareRL);
		assertEquals(FilteredShare.class.getName(), share.getComponent().getClassName());
		// The share intent carries the email subject, the default feed message with two newlines
		// appended and the share URL. The click also records one MVShare-Unknown action.
		assertEquals(info.getString(R.string.EMAIL_SUBJECT), share.getStringExtra("subject"));
		assertEquals(info.getString(R.string.FACEBOOK_FEED_MESSAGE_DEFAULT) + "\n\n", share.getStringExtra("message"));
		assertEquals("http://links.example/share-app", share.getStringExtra("marketURL"));
		assertEquals(1, stat("hasDone[MVShare-Unknown]"));

		Intent contact = click(info, R.id.contactRL);
		assertEquals(FilteredContact.class.getName(), contact.getComponent().getClassName());
		assertEquals("feedback@mail.example", contact.getStringExtra("email"));
		assertEquals("Free App Magic feedback (Android)", contact.getStringExtra("subject"));

		assertEquals("market://details?id=com.velneza.freeappmagic", click(info, R.id.rateRL).getDataString());
		assertEquals(About.class.getName(), click(info, R.id.aboutRL).getComponent().getClassName());
		assertEquals("http://links.example/facebook-fans", click(info, R.id.facebookRL).getDataString());
		assertEquals("http://links.example/twitter-follow", click(info, R.id.twitterRL).getDataString());
		// The statistics report holds "1" for each of rate, Facebook like and Twitter follow after
		// one click each.
		Map<String, String> report = RegisterAppOpenStatistics.statistics(info);
		for (String action : new String[] { "MVRate", "MVLike-Facebook", "MVLike-Twitter" })
			assertEquals(action, "1", report.get("hasDone[" + action + "]"));

		assertEquals(MarketingTest.webStoreOnly(), click(info, R.id.rateRL).getDataString());

		assertFalse(info.isFinishing());
		menuKey(info);
		assertTrue(info.isFinishing());
	}

	@Test
	public void offlineInfoRowsAskForAConnectionButAboutOpens() {
		// Offline, each of the five network rows starts nothing and shows the connection-required
		// toast. The share row records no statistic, and About still opens because it needs no
		// connection.
		TestSupport.noNetwork();
		Info info = info();
		for (int id : new int[] { R.id.shareRL, R.id.contactRL, R.id.rateRL, R.id.facebookRL, R.id.twitterRL }) {
			assertNull(click(info, id));
			assertEquals(info.getString(R.string.CONNECTION_REQUIRED_MESSAGE), ShadowToast.getTextOfLatestToast());
		}
		// Five toasts in total, one per row.
		assertEquals(5, ShadowToast.shownToastCount());
		assertEquals(0, stat("hasDone[MVShare-Unknown]"));
		assertEquals(About.class.getName(), click(info, R.id.aboutRL).getComponent().getClassName());
	}

	@Test
	public void aboutShowsTextsAndLinksAndTheMenuKeyPopsToTheLandingScreen() throws Exception {
		Activity landing = TestSupport.launchWithData();
		// The menu key on the landing screen starts Info, which is built from that intent so the
		// back stack runs landing, Info, About.
		menuKey(landing);
		Intent toInfo = shadowOf(landing).getNextStartedActivity();
		Info info = Robolectric.buildActivity(Info.class, toInfo).setup().get();
		About about = Robolectric.buildActivity(About.class, click(info, R.id.aboutRL)).setup().get();
		// About loads both WebViews with HTML data that contains the brand paragraph strings.
		assertTrue(shadowOf((WebView) about.findViewById(R.id.aboutWebView)).getLastLoadDataWithBaseURL().data
				.contains(about.getString(R.string.ABOUT_BRAND_NAME_PARAG)));
		assertTrue(shadowOf((WebView) about.findViewById(R.id.moreWebView)).getLastLoadDataWithBaseURL().data
				.contains(about.getString(R.string.MORE_BRAND_NAME_PARAG)));
		assertEquals("market://search?q=pub:Examplesoft", click(about, R.id.gPlayBtn).getDataString());
		assertEquals("http://www.examplesoft.example", click(about, R.id.velnezaTextView).getDataString());

		// The menu key on About finishes both About and Info but leaves the landing screen open.
		menuKey(about);
		assertTrue(about.isFinishing());
		assertTrue(info.isFinishing());
		assertFalse(landing.isFinishing());
	}

	@Test
	public void shareListSendsTheMessageStraightToTheChosenApp() {
		// Four apps take text, but the share list shows only the first two in this order; the
		// other two are filtered out.
		target("com.example.mail");
		target("com.twitter.android");
		target("com.dropbox.android");
		target("org.mozilla.browser");
		Intent open = click(info(), R.id.shareRL);
		FilteredShare share = Robolectric.buildActivity(FilteredShare.class, open).setup().get();
		assertEquals(Arrays.asList("com.example.mail", "com.twitter.android"), labels(share));

		Intent mail = send(share, "com.example.mail");
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("com.example.mail.Send", mail.getComponent().getClassName());
		assertEquals(open.getStringExtra("subject"), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The text is the message plus the share URL. The second app below gets the URL alone.
		assertEquals(open.getStringExtra("message") + "http://links.example/share-app", mail.getStringExtra(Intent.EXTRA_TEXT));
		// The list screen finishes once it has sent.
		assertTrue(share.isFinishing());
		assertEquals("http://links.example/share-app", send(share, "com.twitter.android").getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void contactListSendsTheFeedbackMailStraightToTheChosenApp() {
		target("com.example.mail");
		target("com.example.notes");
		target("com.whatsapp");
		Intent open = click(info(), R.id.contactRL);
		FilteredContact contact = Robolectric.buildActivity(FilteredContact.class, open).setup().get();
		// Of three apps, the contact list drops the third.
		assertEquals(Arrays.asList("com.example.mail", "com.example.notes"), labels(contact));

		Intent mail = send(contact, "com.example.mail");
		assertEquals("com.example.mail.Send", mail.getComponent().getClassName());
		// EXTRA_EMAIL is a one-element array holding the feedback address.
		assertArrayEquals(new String[] { "feedback@mail.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Free App Magic feedback (Android)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(contact.getString(R.string.FEEDBACK_EMAIL_BODY), mail.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(contact.isFinishing());
	}

	@Test
	public void shareAndContactListsExcludeTheirOwnApps() {
		// Apps in both are dropped from both lists. Apps in contactOnly are dropped only from the
		// contact list, so the share list shows them after the mail app, in the order they were
		// registered.
		String[] both = { "com.google.android.googlequicksearchbox", "com.android.bluetooth", "mobi.beyondpod.rss",
				"com.google.android.apps.translate", "com.dropbox.android", "com.evernote", "com.google.zxing.client",
				"com.sec.android.share", "org.mozilla.browser", "flipboard.app", "com.firestudio.movietube" };
		List<String> contactOnly = Arrays.asList("com.skype.raider", "com.milkway.activity.shareYoutube",
				"com.facebook.katana", "jp.naver.line.android", "com.twitter.android", "com.linkedin.android",
				"com.whatsapp", "com.google.android.apps.plus", "com.android.mms");
		target("com.example.mail");
		for (String p : both)
			target(p);
		for (String p : contactOnly)
			target(p);
		Info info = info();
		Activity share = Robolectric.buildActivity(FilteredShare.class, click(info, R.id.shareRL)).setup().get();
		List<String> shared = new ArrayList<>(contactOnly);
		// The mail app was registered first, so it is expected at the head of the list.
		shared.add(0, "com.example.mail");
		assertEquals(shared, labels(share));
		Activity contact = Robolectric.buildActivity(FilteredContact.class, click(info, R.id.contactRL)).setup().get();
		assertEquals(Arrays.asList("com.example.mail"), labels(contact));
	}
}

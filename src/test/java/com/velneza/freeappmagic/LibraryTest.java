/*
 * Tests the local database helper and the two sound players under Robolectric. The database tests
 * check the seeded main-page feeds and insert, fetch and delete calls. They also check the temp
 * flag: rows flagged by makeTemp or makeFeedsTemp survive a revert, and rows added later are
 * dropped. The sound tests install DeviceSoundPool so that SoundManager meets load-then-play
 * ordering and stream ids as on a device. They then check deferred play, looping, stopping on mute
 * and release. The MediaPlayerManager test registers media info for a raw resource URI and counts
 * the players that play() creates.
 */
package com.velneza.freeappmagic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.velneza.common.DBHelper;
import com.velneza.common.sound.MediaPlayerManager;
import com.velneza.common.sound.SoundManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The feed/article/app database and the two sound players. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	/**
	 * Short aliases for the two category values that the feed methods take as their first
	 * argument.
	 */
	private static final int MAIN = DBHelper.CATEGORY_MAINPAGE, OTHER = DBHelper.CATEGORY_OTHERNEWS;
	private final Context context = TestSupport.context();
	// Two of the framework's raw resources: the app ships no sounds.
	private final int SOUND_A = context.getResources().getIdentifier("loaderror", "raw", "android");
	/**
	 * getIdentifier answers 0 when no such resource exists; both ids act as keys in
	 * DeviceSoundPool's loaded set and in the registered media URI, so they must be distinct and
	 * nonzero.
	 */
	private final int SOUND_B = context.getResources().getIdentifier("nodomain", "raw", "android");

	/**
	 * Each call builds and opens a new helper on the application context, and each test closes the
	 * one it used.
	 */
	private DBHelper db() {
		return new DBHelper(context).open();
	}

	/**
	 * Reads the cursor's current row; the tests pass cursors straight from the fetch methods, so
	 * those cursors are expected to sit on their first row already.
	 */
	private static String firstTitle(Cursor c) {
		return c.getString(c.getColumnIndexOrThrow(DBHelper.KEY_TITLE));
	}

	@Test
	public void databaseStoresFeedsArticlesAndApps() throws Exception {
		DBHelper db = db();
		// Sixteen seeded main-page feeds, none flagged temp: the loop below expects four for each
		// of the four languages.
		assertEquals(16, db.countFeeds(MAIN, false));
		for (String lang : new String[] { "en", "fr", "de", "es" })
			assertEquals(lang, 4, db.fetchFeeds(MAIN, lang).getCount());
		Cursor fr = db.fetchFeeds(MAIN, "fr");
		// Position 2 is the third French feed, so this relies on the order fetchFeeds returns.
		fr.moveToPosition(2);
		assertEquals("Les News UEFA", firstTitle(fr));

		// The other-news category starts with no feeds, so this one becomes the only row.
		assertTrue(db.insertFeed(OTHER, new URL("http://news.example/rss"), "Other"));
		Cursor feed = db.fetchFeeds(OTHER);
		assertEquals(1, feed.getCount());
		// Column 0 is taken as the feed's row id and used as the article's parent key.
		long feedId = feed.getLong(0);
		assertEquals("Other", firstTitle(db.fetchFeed(feedId)));
		assertTrue(db.insertArticle(feedId, "Goal", new URL("http://news.example/1"), "today", "text", null));
		Cursor articles = db.fetchArticles(feedId);
		assertEquals(1, articles.getCount());
		Cursor article = db.fetchArticle(articles.getLong(0));
		assertEquals("Goal", firstTitle(article));
		// The null image URL passed to insertArticle is expected back as SQL NULL, not as an empty
		// string.
		assertTrue(article.isNull(article.getColumnIndexOrThrow(DBHelper.KEY_IMG_URL)));

		assertTrue(db.insertApp("Chess", "desc", new URL("http://img.example/c.png"), "market://c", "Game"));
		Cursor apps = db.fetchApps();
		assertEquals("Chess", firstTitle(apps));
		assertEquals("http://img.example/c.png", apps.getString(apps.getColumnIndexOrThrow(DBHelper.KEY_IMG_URL)));
		assertTrue(db.deleteAllApps());
		assertEquals(0, db.fetchApps().getCount());
		// deleteAllApps answers false once there is nothing left to delete.
		assertFalse(db.deleteAllApps());
		db.close();
	}

	@Test
	public void tempFlagsKeepOnlyTheFlaggedRowsOnRevert() throws Exception {
		DBHelper db = db();
		// Articles: two old ones flagged temp, one new one, and one of another feed.
		db.insertArticle(1, "old1", new URL("http://a.example/1"), "d", "", null);
		db.insertArticle(1, "old2", new URL("http://a.example/2"), "d", "", null);
		db.insertArticle(2, "other", new URL("http://a.example/3"), "d", "", null);
		// Flags feed 1's two existing articles as temp; feed 2's article and the one inserted next
		// stay unflagged, giving counts 2 and 1.
		assertTrue(db.makeTemp(1, true));
		db.insertArticle(1, "new", new URL("http://a.example/4"), "d", "", null);
		assertEquals(2, db.countArticles(1, true));
		assertEquals(1, db.countArticles(1, false));
		// The revert drops feed 1's unflagged row ("new") and clears the flag on old1 and old2, so
		// the counts become 0 temp and 2 plain; feed 2 is untouched.
		db.revertToTemp(1);
		assertEquals(0, db.countArticles(1, true));
		assertEquals(2, db.countArticles(1, false));
		assertEquals(1, db.countArticles(2, false));
		Cursor kept = db.fetchArticles(1);
		assertEquals("old1", firstTitle(kept));

		db.makeTemp(1, true);
		db.insertArticle(1, "newer", new URL("http://a.example/5"), "d", "", null);
		// With true, only temp rows go: old1 and old2 are deleted and "newer" stays; the second
		// call at 109 finds none and answers false.
		assertTrue(db.deleteAllArticles(1, true));
		assertEquals(0, db.countArticles(1, true));
		assertEquals("newer", firstTitle(db.fetchArticles(1)));
		assertFalse(db.deleteAllArticles(1, true));

		// Feeds: the 16 defaults flagged temp, then a new feed of the same category.
		assertTrue(db.makeFeedsTemp(MAIN, true));
		assertEquals(16, db.countFeeds(MAIN, true));
		db.insertFeed(MAIN, new URL("http://news.example/new"), "New");
		db.insertFeed(OTHER, new URL("http://news.example/keep"), "Keep");
		// All sixteen defaults are now temp, so the only unflagged main-page feed is "New"; "Keep"
		// belongs to the other category.
		assertEquals(1, db.countFeeds(MAIN, false));
		// Reverting removes "New" and restores the sixteen defaults, four per language, while the
		// other category keeps its feed.
		db.revertToTempFeeds(MAIN);
		assertEquals(0, db.countFeeds(MAIN, true));
		assertEquals(16, db.countFeeds(MAIN, false));
		assertEquals(4, db.fetchFeeds(MAIN, "de").getCount());
		assertEquals(1, db.countFeeds(OTHER, false));
		db.close();
	}

	/**
	 * SoundPool as on a device: play() answers 0 until the sound has loaded, and then stream ids
	 * counted per play, which are not the sound ids load() answers; stop() takes a stream id.
	 */
	@Implements(SoundPool.class)
	public static class DeviceSoundPool extends ShadowSoundPool {
		/**
		 * Stream ids passed to stop(), read by the test to check what muting stopped.
		 */
		final List<Integer> stopped = new ArrayList<>();
		/**
		 * Maps each sound id from load() to its resource, because load-complete notices are keyed
		 * by resource.
		 */
		private final Map<Integer, Integer> resOfSound = new HashMap<>();
		private final Set<Integer> loaded = new HashSet<>();
		/**
		 * Counter for stream ids; the pre-increment in _play makes the first successful play
		 * answer 1.
		 */
		private int streams;

		@Implementation
		@Override
		protected int load(Context c, int resId, int priority) {
			// Calling super keeps the parent's playback records that wasResourcePlayed and
			// getResourcePlaybacks read.
			int id = super.load(c, resId, priority);
			resOfSound.put(id, resId);
			return id;
		}

		@Override
		public void notifyResourceLoaded(int resId, boolean success) {
			// Marked loaded before super runs the load-complete callback, so a play made from
			// inside that callback already gets a stream.
			loaded.add(resId);
			super.notifyResourceLoaded(resId, success);
		}

		@Implementation
		@Override
		protected int _play(int soundId, float left, float right, int priority, int loop, float rate) {
			// An unknown sound id maps to null, which is never in the set, so it also answers 0.
			if (!loaded.contains(resOfSound.get(soundId)))
				return 0;
			super._play(soundId, left, right, priority, loop, rate);
			return ++streams;
		}

		@Implementation
		protected void stop(int streamId) {
			// Only records the id; nothing is actually stopped.
			stopped.add(streamId);
		}
	}

	@Test
	@Config(shadows = DeviceSoundPool.class)
	public void soundManagerPlaysOnceLoopsAndStopsOnMute() {
		SoundManager sounds = new SoundManager(context, false);
		assertTrue(sounds.addSound(10, SOUND_A));
		assertTrue(sounds.addSound(20, SOUND_B));
		// Reaches the private pool field by reflection, so the test depends on that field name.
		DeviceSoundPool pool = Shadow.extract(ReflectionHelpers.getField(sounds, "mSoundPool"));

		// Asked for before it has loaded: plays once loading completes.
		assertTrue(sounds.playSound(10));
		assertFalse(pool.wasResourcePlayed(SOUND_A));
		pool.notifyResourceLoaded(SOUND_A, true);
		assertEquals(1, pool.getResourcePlaybacks(SOUND_A).size());

		pool.notifyResourceLoaded(SOUND_B, true);
		assertTrue(sounds.playSound(10));
		assertTrue(sounds.playLoopedSound(20));
		// Index 1 is A's second playback (the first came from the load callback); loop 0 plays
		// once, and -1 repeats until stopped.
		assertEquals(0, pool.getResourcePlaybacks(SOUND_A).get(1).loop);
		assertEquals(-1, pool.getResourcePlaybacks(SOUND_B).get(0).loop);

		// Muting stops the looping stream (the third play) and keeps later plays quiet.
		sounds.setMuted(true);
		// Streams are numbered 1 for A on load, 2 for A again, and 3 for the looped B, so stream 3
		// must be among the stopped ids.
		assertTrue("stopped " + pool.stopped, pool.stopped.contains(3));
		// Clears the playback records so the next check sees only plays made while muted.
		pool.clearPlayed();
		assertTrue(sounds.playSound(10));
		assertFalse(pool.wasResourcePlayed(SOUND_A));

		sounds.setMuted(false);
		sounds.release();
		assertFalse(sounds.playSound(10));
		assertFalse(pool.wasResourcePlayed(SOUND_A));
	}

	@Test
	public void mediaPlayerManagerLoopsOneSoundUntilReleased() {
		// Robolectric needs media info for a data source before it can prepare it; this registers
		// 1000 ms duration and no preparation delay for the resource URI.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + SOUND_A),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		List<MediaPlayer> created = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> created.add(player));

		// With the flag set to true, play() is expected to create no player at all.
		new MediaPlayerManager(context, true).play(SOUND_A);
		assertEquals(0, created.size());

		MediaPlayerManager music = new MediaPlayerManager(context, false);
		music.play(SOUND_A);
		assertEquals(1, created.size());
		MediaPlayer player = created.get(0);
		assertTrue(player.isPlaying());
		assertTrue(player.isLooping());
		assertEquals(SOUND_A, shadowOf(player).getSourceResId());

		// Playing the same sound again reuses the live player instead of making a second one.
		music.play(SOUND_A);
		assertEquals(1, created.size());
		music.release();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		// A second release on an already released manager must not throw.
		music.release();

		// After release, play() builds a fresh player.
		music.play(SOUND_A);
		assertEquals(2, created.size());
		assertTrue(created.get(1).isPlaying());
	}
}

/*
 * Wraps one SQLite database holding three tables: apps, feeds and articles. The nested
 * DatabaseHelper creates them and seeds the feeds table with sixteen default rows. Callers
 * construct DBHelper with a Context, call open() before any other method (mDb stays null until
 * then) and call close() when finished. Feeds and articles carry a temp column. The revert methods
 * delete every row whose temp is not 1 and then reset temp to 0 on the rows left, so rows flagged
 * earlier through makeFeedsTemp or makeTemp survive a revert. Each fetch method returns a cursor
 * already moved to its first row, and closing it is left to the caller.
 */
package com.velneza.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velneza.common.tools.Utils;

import java.net.URL;

/**
 * Simple RSS & Apps feed database access helper class. 
 */

public class DBHelper {
	
    /**
     * Stored in feeds.category. Every seeded feed uses this value.
     */
    public static final int CATEGORY_MAINPAGE = 1;

    public static final int CATEGORY_OTHERNEWS = 2;

	  /**
	   * All three tables name their primary key _id, so these three constants are interchangeable.
	   */
	  public static final String KEY_ROWID = "_id";    
	  public static final String KEY_APPID = "_id";
	  public static final String KEY_FEEDID = "_id";    
	  /**
	   * Links an article to a feeds row by its _id. The schema declares no foreign key, so
	   * deleting a feed leaves its articles in place.
	   */
	  public static final String KEY_ARTICLE_FEEDID = "feed_id";
	  public static final String KEY_TITLE = "title";
	  public static final String KEY_URL = "url";
	  public static final String KEY_DATE = "date";
	  public static final String KEY_DESCRIPTION = "description";
	  public static final String KEY_IMG_URL = "image_url";
	  public static final String KEY_APPTYPE = "type";
	  /**
	   * Selections test temp=1 or temp!=1, so any value other than 1 counts as not temp.
	   */
	  public static final String KEY_TEMP = "temp";
	  public static final String KEY_CATEGORY = "category";
	  public static final String KEY_LANG = "lang";

	  private static final String TAG = "DBHelper";
	  /**
	   * Both fields stay null until open() runs.
	   */
	  private DatabaseHelper mDbHelper;
	  private SQLiteDatabase mDb;

	  /**
	   * Database creation sql statement
	   */
	  private static final String DATABASE_TABLE_APPS = "apps";
	  private static final String CREATE_TABLE_APPS =
	      "CREATE TABLE " + DATABASE_TABLE_APPS + " (" +
	      KEY_APPID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
	      KEY_TITLE + " TEXT NOT NULL, " +
	      KEY_URL + " TEXT NOT NULL, " +
	      KEY_DESCRIPTION +" TEXT, " +
	      KEY_IMG_URL +" TEXT, " +
	      KEY_APPTYPE +" TEXT);";
	  /**
	   * Database creation sql statement
	   */
	  private static final String DATABASE_TABLE_FEEDS  = "feeds";
	  /**
	   * lang is the only nullable column here. insertFeed never sets it, so rows added that way
	   * have NULL lang and are never matched by fetchFeeds(category, lang).
	   */
	  private static final String CREATE_TABLE_FEEDS =
	      "CREATE TABLE " + DATABASE_TABLE_FEEDS + " (" +
	      KEY_FEEDID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
	      KEY_TITLE + " TEXT NOT NULL, " +
	      KEY_URL + " TEXT NOT NULL, " +
	      KEY_CATEGORY + " INTEGER NOT NULL, " +
	      KEY_TEMP + " INTEGER NOT NULL, " +
	      KEY_LANG + " TEXT);";
	  /**
	   * Database creation sql statement
	   */
	  private static final String DATABASE_TABLE_ARTICLES = "articles";
	  /**
	   * date is NOT NULL, so insertArticle with a null date fails, and insert then returns -1,
	   * which the method reports as false.
	   */
	  private static final String CREATE_TABLE_ARTICLES =
	      "CREATE TABLE " + DATABASE_TABLE_ARTICLES + " (" +
	      KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
	      KEY_ARTICLE_FEEDID + " INTEGER NOT NULL, " +
	      KEY_TITLE + " TEXT NOT NULL, " +
	      KEY_URL + " TEXT, " +
	      KEY_DATE + " TEXT NOT NULL, " +
	      KEY_DESCRIPTION + " TEXT, " +
	      KEY_IMG_URL + " TEXT, " +
	      KEY_TEMP + " INTEGER NOT NULL);";


	  private final Context mCtx;

	  /**
	   * SQLiteOpenHelper calls onCreate the first time the database file is opened. It calls
	   * onUpgrade when the stored version is lower than DATABASE_VERSION.
	   */
	  private static class DatabaseHelper extends SQLiteOpenHelper {

	    DatabaseHelper(Context context) {
	        super(context, DATABASE_NAME, null, DATABASE_VERSION);
	    }

	    @Override
	    public void onCreate(SQLiteDatabase db) {

	    	Utils.DLog.i(TAG, "Creating articles table");
	        // The tables must exist before the seeding below, which inserts into feeds.
	        db.execSQL(CREATE_TABLE_ARTICLES);
	    	Utils.DLog.i(TAG, "Creating feeds table");
	        db.execSQL(CREATE_TABLE_FEEDS);
	    	Utils.DLog.i(TAG, "Creating apps table");
	        db.execSQL(CREATE_TABLE_APPS);
	                       
	        // Seeds four feeds each for en, fr, de and es, all with category 1 and temp 0. On a
	        // fresh database AUTOINCREMENT gives them ids 1 to 16 in this order, for example the
	        // French feeds get ids 5 to 8.
	        insertDefaultFeed(db, "Champions League", "http://en.uefa.com/rssfeed/uefachampionsleague/rss.xml", CATEGORY_MAINPAGE, 0, "en");
	        insertDefaultFeed(db, "Europa League", "http://en.uefa.com/rssfeed/uefaeuropaleague/rss.xml", CATEGORY_MAINPAGE, 0, "en");
	        insertDefaultFeed(db, "UEFA News", "http://en.uefa.com/rssfeed/news/rss.xml", CATEGORY_MAINPAGE, 0, "en");
	        insertDefaultFeed(db, "EURO 2012", "http://en.uefa.com/rssfeed/uefaeuro2012/rss.xml", CATEGORY_MAINPAGE, 0, "en");
	        
	        insertDefaultFeed(db, "Champions League", "http://fr.uefa.com/rssfeed/uefachampionsleague/rss.xml", CATEGORY_MAINPAGE, 0, "fr");
	        insertDefaultFeed(db, "Europa League", "http://fr.uefa.com/rssfeed/uefaeuropaleague/rss.xml", CATEGORY_MAINPAGE, 0, "fr");
	        insertDefaultFeed(db, "Les News UEFA", "http://fr.uefa.com/rssfeed/news/rss.xml", CATEGORY_MAINPAGE, 0, "fr");
	        insertDefaultFeed(db, "EURO 2012", "http://fr.uefa.com/rssfeed/uefaeuro2012/rss.xml", CATEGORY_MAINPAGE, 0, "fr");

	        insertDefaultFeed(db, "Champions League", "http://de.uefa.com/rssfeed/uefachampionsleague/rss.xml", CATEGORY_MAINPAGE, 0, "de");
	        insertDefaultFeed(db, "Europa League", "http://de.uefa.com/rssfeed/uefaeuropaleague/rss.xml", CATEGORY_MAINPAGE, 0, "de");
	        insertDefaultFeed(db, "UEFA News", "http://de.uefa.com/rssfeed/news/rss.xml", CATEGORY_MAINPAGE, 0, "de");
	        insertDefaultFeed(db, "EURO 2012", "http://de.uefa.com/rssfeed/uefaeuro2012/rss.xml", CATEGORY_MAINPAGE, 0, "de");

	        insertDefaultFeed(db, "Champions League", "http://es.uefa.com/rssfeed/uefachampionsleague/rss.xml", CATEGORY_MAINPAGE, 0, "es");
	        insertDefaultFeed(db, "Europa League", "http://es.uefa.com/rssfeed/uefaeuropaleague/rss.xml", CATEGORY_MAINPAGE, 0, "es");
	        insertDefaultFeed(db, "UEFA Noticias", "http://es.uefa.com/rssfeed/news/rss.xml", CATEGORY_MAINPAGE, 0, "es");
	        insertDefaultFeed(db, "EURO 2012", "http://es.uefa.com/rssfeed/uefaeuro2012/rss.xml", CATEGORY_MAINPAGE, 0, "es");
	    }

	    /**
	     * Any version increase drops all three tables and reruns onCreate. Every stored app, feed
	     * and article is lost, and only the sixteen default feeds come back.
	     */
	    @Override
	    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	        Utils.DLog.w(TAG, "Upgrading database from version " + oldVersion + " to "
	                + newVersion + ", which will destroy all old data");
	        db.execSQL("DROP TABLE IF EXISTS articles");
	        db.execSQL("DROP TABLE IF EXISTS feeds");
	        db.execSQL("DROP TABLE IF EXISTS apps");
	        onCreate(db);
	    }
	    
	    /**
	     * Writes through the db passed in by onCreate, because the helper's own database must not
	     * be requested again while it is being created.
	     */
	    public void insertDefaultFeed(SQLiteDatabase db, String title, String url, int category, int temp, String lang) {
	    	db.execSQL("INSERT INTO feeds (title,url,category,temp,lang) values ('" +
	                 title + "','" +
	                 url + "'," +
	                 category + "," +
	                 temp + ",'" +
	                 lang + "')");
	    }
	  }  
	  

	    private static final String DATABASE_NAME = "EFFeeds";
	    /**
	     * Raising this number makes the next open() run onUpgrade on existing installs.
	     */
	    private static final int DATABASE_VERSION = 13;
		
	    /**
	     * Constructor - takes the context to allow the database to be
	     * opened/created
	     * 
	     * @param ctx the Context within which to work
	     */
	    public DBHelper(Context ctx) {
	        // Only stores the context. Nothing is opened until open().
	        this.mCtx = ctx;
	    }
	    /**
	     * Open the feeds database. If it cannot be opened, try to create a new
	     * instance of the database. If it cannot be created, throw an exception to
	     * signal the failure
	     * 
	     * @return this (self reference, allowing this to be chained in an
	     *         initialization call)
	     * @throws android.database.SQLException if the database could be neither
	     *         opened or created
	     */
	    public DBHelper open() throws SQLException {
	        // A new DatabaseHelper is created on every call. On a device's first call,
	        // getWritableDatabase runs onCreate and the seeding.
	        mDbHelper = new DatabaseHelper(mCtx);
	        Utils.DLog.i(TAG, "Opening the database");
	        mDb = mDbHelper.getWritableDatabase();
	        return this;
	    }
	    
	    public void close() {
	    	Utils.DLog.i(TAG, "Closing the database");
	        // Requires a prior open(), since mDbHelper is null before that. mDb still refers to
	        // the closed database afterwards.
	        mDbHelper.close();
	    }
	    
	    public SQLiteDatabase getDatabase() {
	    	return mDb;
	    }
	    
	    /**
	     * Return a Cursor over the list of all apps in the database
	     * 
	     * @return Cursor over all apps
	     */
	    public Cursor fetchApps() throws SQLException {
	        // Ordering by _id ascending returns apps in insertion order.
	        Cursor mCursor =
	            mDb.query(DATABASE_TABLE_APPS, new String[] {KEY_APPID, KEY_TITLE,
	                    KEY_DESCRIPTION, KEY_IMG_URL, KEY_URL, KEY_APPTYPE}, null, null, null, null,
	                    KEY_APPID + " ASC");
	        if (mCursor != null) {
	            // On an empty table moveToFirst returns false and getCount is 0, so callers should
	            // check the count before reading columns.
	            mCursor.moveToFirst();
	        }
	    	Utils.DLog.i(TAG, "Returning: " + mCursor.getCount() + " apps");
	        return mCursor;
	    }
	    
	    public boolean deleteAllApps() {
	    	Utils.DLog.i(TAG, "Deleting all apps");
	        // Returns false both on an empty table and when nothing was deleted, so false does not
	        // mean an error.
	        return mDb.delete(DATABASE_TABLE_APPS, null, null) > 0;
	    }
	  
	    /**
	     * imgUrl must be non-null because toString is called on it. title and url must be non-null
	     * because of NOT NULL, or insert returns -1 and this returns false.
	     */
	    public boolean insertApp(String title, String description, URL imgUrl, String url, String appType) {
	    	Utils.DLog.i(TAG, "Inserting an app");
	        ContentValues initialValues = new ContentValues();
	        initialValues.put(KEY_TITLE, title);
	        initialValues.put(KEY_DESCRIPTION, description);
	        initialValues.put(KEY_IMG_URL, imgUrl.toString());
	        initialValues.put(KEY_URL, url);
	        initialValues.put(KEY_APPTYPE, appType);
	        return mDb.insert(DATABASE_TABLE_APPS, null, initialValues) > 0;
	    }
	    
	    /**
	     * Return a Cursor over the list of feeds of a category
	     * 
	     * @return Cursor over the feeds of the category
	     */
	    public Cursor fetchFeeds(int category) throws SQLException {

	        // Matches every language in the category. Example: fetchFeeds(1) on a fresh database
	        // returns all sixteen seeded feeds.
	        Cursor mCursor =
	            mDb.query(DATABASE_TABLE_FEEDS, new String[] {KEY_FEEDID, KEY_TITLE,KEY_URL}, KEY_CATEGORY + "=" + category, null, null, null, KEY_FEEDID + " ASC");

	        if (mCursor != null) {
	            mCursor.moveToFirst();
	        }
	    	Utils.DLog.i(TAG, "Returning: " + mCursor.getCount() + " feeds for category = " + category);
	        return mCursor;

	    }  
	    public Cursor fetchFeeds(int category, String lang) throws SQLException {

	        Cursor mCursor =
	            mDb.query(DATABASE_TABLE_FEEDS, new String[] {KEY_FEEDID, KEY_TITLE,KEY_URL}, KEY_CATEGORY + "=" + category + " AND " + KEY_LANG +"=?", new String[] {String.valueOf(lang)}, null, null, KEY_FEEDID + " ASC");
	        if (mCursor != null) {
	            mCursor.moveToFirst();
	        }
	    	Utils.DLog.i(TAG, "Returning: " + mCursor.getCount() + " feeds for category = " + category +" and language = " + lang);
	        return mCursor;

	    }
	    public Cursor fetchFeed(long feedID) throws SQLException {

	        Cursor mCursor =
	            mDb.query(DATABASE_TABLE_FEEDS, new String[] {KEY_FEEDID, KEY_TITLE,KEY_URL}, KEY_FEEDID + "=" + feedID, null, null, null, null);

	        if (mCursor != null) {
	        	mCursor.moveToFirst();
		    	Utils.DLog.i(TAG, "Returning: " + mCursor.getCount() + " feeds for feedID = " + feedID);
	        }
	        return mCursor;

	    }

	    /**
	     * Set temp flag to tempState for all feeds of category
	     * 
	     * @return true if successful, false otherwise
	     */
	    public boolean makeFeedsTemp(int category, boolean tempState) {
	    	Utils.DLog.i(TAG, "Setting temp flag to " + tempState + " for category id: " + category);
			ContentValues cv = new ContentValues();
			int tempValue = 0;
			if (tempState) {
				tempValue = 1;
			}
			cv.put(KEY_TEMP, tempValue);
			// Updates every feed in the category regardless of language. Returns false if the
			// category has no rows.
			return mDb.update(DATABASE_TABLE_FEEDS, cv, KEY_CATEGORY + "=" + category, null) > 0;
	    }


	    public void revertToTempFeeds(int category) {
	    	Utils.DLog.i(TAG, "Reverting to temps...");
	    	// The order matters. Deleting the non-temp rows first keeps the flagged rows, and
	    	// clearing the flag afterwards makes them ordinary rows again. Example: A and B with
	    	// temp 1 and C with temp 0 leaves A and B with temp 0. Running the steps the other way
	    	// round would clear the flags and then delete all three.
	    	deleteAllFeeds(category, false);
	    	makeFeedsTemp(category, false);

	    }

	    public boolean deleteAllFeeds(int category, boolean tempState) {
	    	Utils.DLog.i(TAG, "Deleting all feeds of category " + category + " and tempState set to " + tempState);

			// Example: category 1 with tempState false gives the selection "category=1 AND
			// temp!=1".
			String selection = KEY_CATEGORY + "=" + category + " AND " + KEY_TEMP;
			if (tempState) {
				selection += "=1";
			} else {
				selection += "!=1";
			}

	        // Removes only feed rows. Articles whose feed_id points at them remain.
	        return mDb.delete(DATABASE_TABLE_FEEDS, selection, null) > 0;
	    }
	    
	    /**
	     * Count feeds of category whose temp flag matches tempState
	     * 
	     * @return int count
	     */
	    public int countFeeds(int category, boolean tempState) {
			String selection = KEY_CATEGORY + "=" + category + " AND " + KEY_TEMP;
			if (tempState) {
				selection += "=1";
			} else {
				selection += "!=1";
			}

	        // Counts by fetching matching ids and reading the cursor's row count. The cursor is
	        // closed here because it never leaves the method.
	        Cursor c = mDb.query(DATABASE_TABLE_FEEDS, new String[] {KEY_FEEDID},selection,null,null, null, null);
	        int count = c.getCount();
	        c.close();
	        Utils.DLog.i(TAG, "Counting non temp'd feeds, = " + count);
	        return count;
	    }

	    public boolean insertFeed(int category, URL url, String title) {
	    	Utils.DLog.i(TAG, "Inserting a feed");
	        ContentValues initialValues = new ContentValues();
	        initialValues.put(KEY_CATEGORY, category);
	        initialValues.put(KEY_TITLE, title);
	        initialValues.put(KEY_URL, url.toString());
	        // New feeds always start with temp 0, and lang is left NULL.
	        initialValues.put(KEY_TEMP, 0);
	        return mDb.insert(DATABASE_TABLE_FEEDS, null, initialValues) > 0;
	    }    
	    public boolean insertArticle(long feedId, 
	    		String title, 
	    		URL url, 
	    		String date, 
	    		String description) {
	    	// Passing null for image_url leaves that column NULL.
	    	return insertArticle(feedId, title, url, date, description, null);
	    }
	    /**
	     * Insert an article with the given details into the article database.
	     * Return true if the article was inserted, false otherwise.
	     */
	    public boolean insertArticle(long feedId, 
	    		String title, 
	    		URL url, 
	    		String date, 
	    		String description, 
	    		URL image_url) {
	    	Utils.DLog.i(TAG, "Inserting an article");
	        ContentValues initialValues = new ContentValues();
	        initialValues.put(KEY_ARTICLE_FEEDID, feedId);
	        initialValues.put(KEY_TITLE, title);
	        // url must be non-null because toString is called on it, even though the column itself
	        // allows NULL.
	        initialValues.put(KEY_URL, url.toString());
	        initialValues.put(KEY_DATE, date);
	        initialValues.put(KEY_DESCRIPTION, description);
	        // The column is only set when an image URL exists, otherwise it stays NULL.
	        if (image_url != null) {
	        	initialValues.put(KEY_IMG_URL, image_url.toString());
	        }
	        initialValues.put(KEY_TEMP, 0);

	        return mDb.insert(DATABASE_TABLE_ARTICLES, null, initialValues) > 0;
	    }

	    /**
	     * Delete all articles of the given feed
	     * 
	     * @param feedId 
	     * @return true if deleted, false otherwise
	     */
	    public boolean deleteAllArticles(long feedId) {
	    	Utils.DLog.i(TAG, "Deleting all articles of id: " + feedId);
	        // Removes every article of the feed, whatever its temp value.
	        return mDb.delete(DATABASE_TABLE_ARTICLES, KEY_ARTICLE_FEEDID + "=" + feedId, null) > 0;
	    }
	    
	    /**
	     * Delete all articles where temp flag = tempState
	     * 
	     * @return true if deleted, false otherwise
	     */
	    public boolean deleteAllArticles(long feedId, boolean tempState) {
	        
	    	Utils.DLog.i(TAG, "Deleting all articles of id " + feedId + " and tempState set to " + tempState);

			String selection = KEY_ARTICLE_FEEDID + "=" + feedId + " AND " + KEY_TEMP;
			if (tempState) {
				selection += "=1";
			} else {
				selection += "!=1";
			}

	        // Example: feedId 7 with tempState true deletes rows matching "feed_id=7 AND temp=1".
	        return mDb.delete(DATABASE_TABLE_ARTICLES, selection, null) > 0;
	    }
	    
	    public boolean deleteAllArticles() {
	    	Utils.DLog.i(TAG, "Deleting all articles");
	        // Clears the whole articles table. Returns false when it was already empty.
	        return mDb.delete(DATABASE_TABLE_ARTICLES, null, null) > 0;
	    }

	    /**
	     * Set temp flag to tempState for all articles of id
	     * 
	     * @return true if successful, false otherwise
	     */
	    public boolean makeTemp(long feedId, boolean tempState) {
	    	Utils.DLog.i(TAG, "Setting temp flag to " + tempState + " for feedid: " + feedId);
			ContentValues cv = new ContentValues();
			int tempValue = 0;
			if (tempState) {
				tempValue = 1;
			}
			cv.put(KEY_TEMP, tempValue);
			// Flags every article of the feed. Returns false when the feed has no articles.
			return mDb.update(DATABASE_TABLE_ARTICLES, cv, KEY_ARTICLE_FEEDID + "=" + feedId, null) > 0;
	    }

	    public void revertToTemp(long feedId) {
	    	Utils.DLog.i(TAG, "Reverting to temps...");
	    	// Same two-step order as revertToTempFeeds: drop the non-temp articles, then clear the
	    	// flag on the ones left.
	    	deleteAllArticles(feedId, false);
	    	makeTemp(feedId, false);

	    }

	    /**
	     * Count articles of a feed whose temp flag matches tempState
	     * 
	     * @return int count
	     */
	    public int countArticles(long feedId, boolean tempState) {
			String selection = KEY_ARTICLE_FEEDID + "=" + feedId + " AND " + KEY_TEMP;
			if (tempState) {
				selection += "=1";
			} else {
				selection += "!=1";
			}
        	
	        // The cursor is closed before returning, so only the count leaves the method.
	        Cursor c = mDb.query(DATABASE_TABLE_ARTICLES, new String[] {KEY_ROWID},selection,null,null, null, null);
	        int count = c.getCount();
	        c.close();
	    	Utils.DLog.i(TAG, "Counting non temp'd articles, = " + count);
	        return count;
	    }

	    /**
	     * Return a Cursor over the list of articles of a feed
	     * 
	     * @return Cursor over the articles of the feed
	     */
	    public Cursor fetchArticles(long feedId) throws SQLException {

	        // No ORDER BY is given, so SQLite does not guarantee the row order.
	        Cursor mCursor =
	            mDb.query(DATABASE_TABLE_ARTICLES, new String[] {KEY_ROWID, KEY_TITLE,
	                    KEY_URL, KEY_DATE, KEY_DESCRIPTION, KEY_IMG_URL, KEY_ARTICLE_FEEDID}, KEY_ARTICLE_FEEDID + "=" + feedId, null, null, null, null);
	        if (mCursor != null) {
	            mCursor.moveToFirst();
	        }
	    	Utils.DLog.i(TAG, "Returning: " + mCursor.getCount() + " articles for feedID = " + feedId);
	        return mCursor;

	    }

	    /**
	     * Return a Cursor positioned at the article that matches the given
	     * rowId
	     * 
	     * @param rowId id of article to retrieve
	     * @return Cursor positioned to matching article, if found
	     * @throws android.database.SQLException if article could not be found/retrieved
	     */
	    public Cursor fetchArticle(long rowId) throws SQLException {

	        // rowId is the primary key, so the cursor holds at most one row. An unknown rowId
	        // yields an empty cursor rather than an exception.
	        Cursor mCursor =
	            mDb.query(DATABASE_TABLE_ARTICLES, new String[] {KEY_ROWID, KEY_TITLE,
	                    KEY_URL, KEY_DATE, KEY_DESCRIPTION, KEY_IMG_URL, KEY_ARTICLE_FEEDID}, KEY_ROWID + "=" + rowId, null, null, null, null);
	        if (mCursor != null) {
	            mCursor.moveToFirst();
	        }
	    	Utils.DLog.i(TAG, "Returning: " + mCursor.getCount() + " articles for rowID = " + rowId);
	        return mCursor;

	    }
	
}

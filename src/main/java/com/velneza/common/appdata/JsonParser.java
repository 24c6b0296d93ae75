/*
 * Downloads a JSON array over HTTP and turns each element into a JsonData item appended to
 * mArrayJsonData. downloadAndParse is the entry point: it checks for cancellation, reports
 * progress 0 for app tasks, then calls downloadJson and then parse. downloadJson sends
 * If-Modified-Since when stored app data exists and records the server's Last-Modified in
 * mLastModified, which parse then copies into every item. cancelled() runs between the steps and
 * once per element, and throws UserException when the owning task reports cancellation, so work
 * stops at the next check. The list is appended to and is never cleared here.
 */
package com.velneza.common.appdata;

import com.velneza.common.tools.UserException;
import com.velneza.common.tools.Utils.DLog;
import com.velneza.freeappmagic.MSDate;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

	// DEBUGGING PARAMETERS
	private static final String TAG = JsonParser.class.getCanonicalName();

	/**
	 * Only one of these two task fields is set, depending on the constructor; the other stays
	 * null, and taskType decides which one is used.
	 */
	private DownloadAndParseJsonAppTask mTask;
	private DownloadAndParseJsonServiceTask mServiceTask;

	/**
	 * Either "app" or "service"; it is compared ignoring case, and any value other than "app" is
	 * treated as the service task.
	 */
	private String taskType;

	/**
	 * Holds the most recently parsed top-level array.
	 */
	private JSONArray mJArray;

	// Holds the new JSON data
	public ArrayList<JsonData> mArrayJsonData = new ArrayList<JsonData>();
	// Holds the Last-Modified value reported by the server
	private String mLastModified;

	public JsonParser(DownloadAndParseJsonAppTask task) {
		taskType = "app";
		mTask = task;
	}

	public JsonParser(DownloadAndParseJsonServiceTask serviceTask) {
		taskType = "service";
		mServiceTask = serviceTask;
	}

	/**
	 * Steps run in a fixed order, download then parse, with a cancellation check before, between
	 * and after them. Any exception from those steps propagates to the caller.
	 */
	public void downloadAndParse(URL url) throws UserException, IOException,
			JSONException {
		this.cancelled();
		if (taskType.equalsIgnoreCase("app")) {
			// Tell that we are about to parse
			mTask.pubProgress(0);
		}

		String jsontext = downloadJson(url);
		this.cancelled();

		// Parse the JSON text
		parse(jsontext);
		this.cancelled();
	}

	/**
	 * Each element must provide every key read below, because getString and getJSONArray throw
	 * JSONException for a missing key, which ends the whole parse.
	 */
	private void parse(String jsontext) throws JSONException, UserException {
		DLog.i(TAG, "Parsing JSON");

		JSONObject mJObject;
		JsonData mData = null;

		int presentNumber;
		int facebookLikes, usersRated;
		double originalPrice, currentPrice, usersRating;

		// Throws JSONException unless the downloaded text is a JSON array.
		mJArray = new JSONArray(jsontext);
		for (int j = 0; j < mJArray.length(); j++) {
			mJObject = mJArray.getJSONObject(j);

			// initialize data holder
			mData = new JsonData();

			if (mData == null) {
				mData = new JsonData();
			}

			this.cancelled();
			// Parse data
			// presentNumber
			String presentNumberString = mJObject.getString("presentNumber");
			if (presentNumberString.length() == 0) {
				presentNumber = 0;
			} else {
				presentNumber = Integer.parseInt(presentNumberString);
			}
			mData.mPresentNumber = presentNumber;
			DLog.i(TAG, "presentNumber " + mData.mPresentNumber);

			// applicationID
			mData.mApplicationID = mJObject.getString("applicationID");
			DLog.i(TAG, "applicationID " + mData.mApplicationID);

			// title
			mData.mTitle = mJObject.getString("title");
			DLog.i(TAG, "title " + mData.mTitle);

			// developer
			mData.mDeveloper = mJObject.getString("developer");
			DLog.i(TAG, "developer " + mData.mDeveloper);

			// description
			mData.mDescription = mJObject.getString("description");
			DLog.i(TAG, "description " + mData.mDescription);

			// whyWeLikeIt
			mData.mWhyWeLikeIt = mJObject.getString("whyWeLikeIt");
			DLog.i(TAG, "whyWeLikeIt " + mData.mWhyWeLikeIt);

			// dateString
			mData.mDateString = mJObject.getString("dateString");
			DLog.i(TAG, "dateString " + mData.mDateString);

			// originalPrice
			String originalPriceString = mJObject.getString("originalPrice");
			if (originalPriceString.length() == 0) {
				originalPrice = 0d;
			} else {
				// The same empty-means-zero rule applies to decimals, so "1.99" gives 1.99 and ""
				// gives 0.0.
				originalPrice = Double.parseDouble(originalPriceString);
			}
			mData.mOriginalPrice = originalPrice;
			DLog.i(TAG, "originalPrice " + mData.mOriginalPrice);

			// currentPrice
			String currentPriceString = mJObject.getString("currentPrice");
			if (currentPriceString.length() == 0) {
				currentPrice = 0d;
			} else {
				currentPrice = Double.parseDouble(currentPriceString);
			}
			mData.mCurrentPrice = currentPrice;
			DLog.i(TAG, "currentPrice " + mData.mCurrentPrice);

			// iconURL
			mData.mIconURL = mJObject.getString("iconURL");
			DLog.i(TAG, "iconURL " + mData.mIconURL);

			// largeIconURL
			mData.mLargeIconURL = mJObject.getString("largeIconURL");
			DLog.i(TAG, "largeIconURL " + mData.mLargeIconURL);

			// msUserRating
			String userRatingString = mJObject.getString("msUserRating");
			if (userRatingString.length() == 0) {
				usersRating = 0d;
			} else {
				usersRating = Double.parseDouble(userRatingString);
			}
			mData.mUserRating = usersRating;
			DLog.i(TAG, "msUserRating " + mData.mUserRating);

			// msUserRatingCount
			String usersRatedString = mJObject.getString("msUserRatingCount");
			if (usersRatedString.length() == 0) {
				usersRated = 0;
			} else {
				usersRated = Integer.parseInt(usersRatedString);
			}
			mData.mUserRatingCount = usersRated;
			DLog.i(TAG, "msUserRatingCount " + mData.mUserRatingCount);

			// facebookLikes
			String facebookLikesString = mJObject.getString("facebookLikes");
			if (facebookLikesString.length() == 0) {
				facebookLikes = 0;
			} else {
				facebookLikes = Integer.parseInt(facebookLikesString);
			}
			mData.mFacebookLikes = facebookLikes;
			DLog.i(TAG, "facebookLikes " + mData.mFacebookLikes);

			// link
			mData.mLink = mJObject.getString("link");
			DLog.i(TAG, "link " + mData.mLink);

			// screenshots
			JSONArray appScreenshotUrlsArray = mJObject
					.getJSONArray("screenshotUrls");
			// The array is sized to the JSON array, so an empty JSON array gives a zero-length
			// array rather than null.
			mData.mScreenshots = new String[appScreenshotUrlsArray.length()];
			for (int i = 0; i < appScreenshotUrlsArray.length(); i++) {
				mData.mScreenshots[i] = appScreenshotUrlsArray.getString(i);
				DLog.i(TAG, "appScreenshotUrls[" + i + "] "
						+ mData.mScreenshots[i]);
			}

			// screenshots
			JSONArray screenshotsLandscapeArray = mJObject
					.getJSONArray("screenshotsLandscape");
			mData.mScreenshotsLandscape = new String[screenshotsLandscapeArray
					.length()];

			for (int i = 0; i < screenshotsLandscapeArray.length(); i++) {
				mData.mScreenshotsLandscape[i] = screenshotsLandscapeArray
						.getString(i);
				DLog.i(TAG, "appScreenshotUrls[" + i + "] "
						+ mData.mScreenshotsLandscape[i]);
			}

			// last_modified (from HTTP header)
			mData.mLastModified = mLastModified;
			DLog.e("JsonParser", "JsonParsersetting mData.mLastModified to:"
					+ mData.mLastModified);

			// surpriseID
			mData.mSurpriseID = mJObject.getString("surpriseID");

			// FINISHED collecting one item. Place it in array list
			mArrayJsonData.add(mData);
		}

	}

	/**
	 * Download the text specified by the URL as a String and return it.
	 * 
	 * @param url
	 *            URL of the server script that returns the JSON data.
	 * @return The JSON text downloaded from the given URL.
	 * @throws IOException
	 */
	private String downloadJson(URL url) throws IOException {

		URLConnection urlConnection;
		
		InputStream mStream;

		// Setup a URL connection to the server.

		urlConnection = url.openConnection();

		// ----------------------------------------------
		// If we have data, we want to add the If-Modified-Since header in the
		// request to the server
		if (AppData.hasDataFull()) {
			// Apply I-M-S to client requests
			DLog.e("APPDATA", "HAVE DATA. setting if-modified-since:"
					+ AppData.get(MSDate.FAMDateString(), "appLastModified"));
			// setIfModifiedSince takes milliseconds, so the stored appLastModified must be a
			// decimal number string. Otherwise Long.parseLong throws NumberFormatException.
			urlConnection.setIfModifiedSince(Long.parseLong(AppData.get(
					MSDate.FAMDateString(), "appLastModified")));
		} else {
			DLog.e("JsonParser",
					"JsonParserNO DATA. NOT ADDING LAST MODIFIED. IF WE DID, IT WOULD BE :"
							+ AppData.get(MSDate.FAMDateString(),
									"appLastModified"));
		}

		// This sends the request, so the If-Modified-Since header must be set before this call.
		mStream = urlConnection.getInputStream();

		// read the JSON returned
		BufferedInputStream bis = new BufferedInputStream(mStream);

		DLog.e("JsonParser",
				"JsonParserAPPDATA Response code:"
						+ ((HttpURLConnection) urlConnection).getResponseCode());

		// The body is copied 50 bytes at a time until read returns -1, and the buffer grows to
		// whatever size the body has.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[50];

		int current = 0;

		while ((current = bis.read(chunk, 0, chunk.length)) != -1) {
			buffer.write(chunk, 0, current);
		}
		bis.close();

		// Once we leave this loop, we have a JSON string.
		// Let's save the last modified from the server.
		mLastModified = urlConnection.getLastModified() + "";
		DLog.e(TAG, "JsonParserserver reporting last modified:" + mLastModified);

		// The bytes are decoded with the platform's default charset.
		String jsontext = new String(buffer.toByteArray());
		DLog.i(TAG, "JsonString is " + jsontext);

		return jsontext;
	}

	/**
	 * The check uses mTask or mServiceTask according to taskType, and throws rather than returning
	 * a flag so that any caller stops immediately.
	 */
	private void cancelled() throws UserException {
		if (taskType.equalsIgnoreCase("app")) {
			if (mTask.isCancelled()) {
				DLog.i(TAG,
						"Cancelled called and retrieved with isCancelled(). Stop operation.");
				throw new UserException("Task cancelled");
			}

		} else {
			if (mServiceTask.isCancelled()) {
				DLog.i(TAG,
						"Cancelled called and retrieved with isCancelled(). Stop operation.");
				throw new UserException("Task cancelled");
			}
		}

	}

}

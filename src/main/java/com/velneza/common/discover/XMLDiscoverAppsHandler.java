/*
 * SAX handler that reads an app-feed XML document from a URL and inserts each app into the
 * database through DBHelper. createFeed stores the DBHelper, sets up a namespace-aware parser with
 * this object as content handler, and parses the stream. startElement and endElement set and clear
 * one flag per tag. characters writes text into the matching field of a single reused AppItem, but
 * only inside a feeds element. endElement inserts the app once all five fields are set and then
 * nulls them for the next app, while progress and cancellation go through the owning DiscoverApps
 * task.
 */
package com.velneza.common.discover;

import com.velneza.common.DBHelper;
import com.velneza.common.tools.Utils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class XMLDiscoverAppsHandler extends DefaultHandler {
	private static final String TAG = "XMLDiscoverAppsHandler";

	private static final int FEEDS_LIMIT = 0;
	private boolean inFeeds = false;
	private boolean inTitle = false;
	private boolean inLink = false;
	private boolean inDescription = false;
	private boolean inImage = false;
	private boolean inUrl = false;
	private boolean inAppType = false;

	/**
	 * Task that receives progress reports and is checked with isCancelled when each element
	 * closes.
	 */
	private final DiscoverApps.DownloadAndParseXMLAppTask mTask;
	/**
	 * One AppItem reused for every app; its fields stay null until text arrives and are reset
	 * after each insert.
	 */
	private final AppItem currentApp = new AppItem();

	private int appsAdded = 0;

	private DBHelper mDbHelper;

	public XMLDiscoverAppsHandler(DiscoverApps.DownloadAndParseXMLAppTask task) {
		mTask = task;
	}

	@Override
	public void startElement(String uri, String name, String qName, Attributes atts) {
		// Matching uses the local name, which is filled because createFeed makes the parser
		// namespace-aware.
		if (name.trim().equals("title")) {
			inTitle = true;
		} else if (name.trim().equals("link")) {
			inLink = true;
		} else if (name.trim().equals("description")) {
			inDescription = true;
		} else if (name.trim().equals("image")) {
			inImage = true;
		} else if (name.trim().equals("url")) {
			inUrl = true;
		} else if (name.trim().equals("feeds")) {
			inFeeds = true;
		} else if (name.trim().equals("appType")) {
			inAppType = true;
		}
	}

	@Override
	public void endElement(String uri, String name, String qName) throws SAXException {
		// Checked on every closing tag, so a cancelled task stops the parse with a SAXException
		// that createFeed catches and logs.
		cancelled();

		if (name.trim().equals("title")) {
			inTitle = false;
		} else if (name.trim().equals("link")) {
			inLink = false;
		} else if (name.trim().equals("description")) {
			inDescription = false;
		} else if (name.trim().equals("image")) {
			inImage = false;
		} else if (name.trim().equals("url")) {
			inUrl = false;
		} else if (name.trim().equals("feeds")) {
			inFeeds = false;
		} else if (name.trim().equals("appType")) {
			inAppType = false;
		}

		// Store the app once url, title, imageUrl, description and appType are all known
		if (currentApp.url != null && currentApp.title != null
				&& currentApp.imageUrl != null && currentApp.description != null
				&& currentApp.appType != null) {
			try {
				// The image string becomes a URL here; if it is malformed the app is not inserted,
				// but the fields are still cleared below.
				mDbHelper.insertApp(currentApp.title, currentApp.description, new URL(
						currentApp.imageUrl), currentApp.url, currentApp.appType);
				appsAdded++;
			} catch (MalformedURLException e) {
				Utils.DLog.e(TAG, e.toString());
			}
			// Clear out fields
			currentApp.title = null;
			currentApp.url = null;
			currentApp.imageUrl = null;
			currentApp.description = null;
			currentApp.appType = null;

			Utils.DLog.i(TAG,"Number of feeds: " + appsAdded);
		}
	}

	/**
	 * A parser may deliver one element's text over several calls, so url, title, description and
	 * image url are concatenated: a title split into "Map" and "s" becomes "Maps".
	 */
	public void characters(char ch[], int start, int length) {
		// Update progress
		mTask.pubProgress(new Integer(1));
		String chars = (new String(ch).substring(start, start + length));
		if (inFeeds) {
			if (inLink) {
				if (currentApp.url == null) {
					currentApp.url = chars;
				} else {
					currentApp.url += chars;
				}
			} else if (inTitle) {
				if (currentApp.title == null) {
					currentApp.title = chars;
				} else {
					currentApp.title += chars;
				}
			} else if (inDescription) {
				if (currentApp.description == null) {
					currentApp.description = chars;
				} else {
					currentApp.description += chars;
				}
			} else if (inImage && inUrl) {
				if (currentApp.imageUrl == null) {
					currentApp.imageUrl = chars;
				} else {
					currentApp.imageUrl += chars;
				}
			} else if (inAppType) {
				currentApp.appType = chars;
			}
		}
	}

	public void createFeed(DBHelper dbHelper, URL url) {
		try {
			mDbHelper = dbHelper;
			/* Get a SAXParser from the SAXPArserFactory. */
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// Namespace-aware, so every parser fills the localName that the handler matches on.
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();

			/* Get the XMLReader of the SAXParser we created. */
			XMLReader xr = sp.getXMLReader();
			// Do not resolve external entities where the parser allows turning them off
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				Utils.DLog.i(TAG, e.toString());
			}
			/* Use this handler as the ContentHandler of the XML-Reader */
			xr.setContentHandler(this);

			// Check for cancelled
			cancelled();

			// Update progress - starting to parse the file
			mTask.pubProgress(new Integer(0));

			/* Parse the xml-data from our URL. */
			xr.parse(new InputSource(url.openStream()));
			// Final cancellation check after parsing; like parse and I/O errors, its SAXException
			// is caught below and only logged, so createFeed never throws these.
			cancelled();
		} catch (IOException e) {
			Utils.DLog.e(TAG, e.toString());
		} catch (SAXException e) {
			Utils.DLog.e(TAG, e.toString());
		} catch (ParserConfigurationException e) {
			Utils.DLog.e(TAG, e.toString());
		}
	}

	/**
	 * Throws an empty SAXException when the task is cancelled; thrown from inside a callback, it
	 * stops xr.parse.
	 */
	private void cancelled() throws SAXException {
		if (mTask.isCancelled()) {
			Utils.DLog.i(TAG,
					"Cancelled called and retrieved with isCancelled(). Stop operation.");
			throw new SAXException();
		}
	}
}

/*
 * Binds the rows of a cursor (title, type, description and image_url columns) to app_row views in
 * a ListView, passing image loading to DiscoverImageLoader. The constructor looks up the column
 * indexes once, creates the loader and then runs checkImages. checkImages deletes cache files with
 * the feedIdEquivalent prefix that no row's image URL maps to. Both getView and checkImages move
 * the shared cursor, so its position is not stable between calls. ViewWrapper is stored as each
 * row view's tag so that child lookups happen once per view.
 */
package com.velneza.common.discover;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velneza.common.tools.Utils.DLog;
import com.velneza.freeappmagic.R;

import java.io.File;
import java.util.Vector;

public class AppListLazyAdapter extends BaseAdapter {

	private final static String TAG = "App List LazyAdapter";
	/**
	 * Static, so each new adapter replaces the inflater used by every instance.
	 */
	private static LayoutInflater inflater = null;
	public DiscoverImageLoader imageLoader;

	private final Activity mActivity;
	private final Cursor cursor;
	/**
	 * Each index is -1 if the cursor lacks that column.
	 */
	private final int titleCursorId, appTypeCursorId, imageUrlCursorId, descriptionCursorId;
	
	// FeedId is not used inside this class, since we have only one flat list here
	// For the image hash name, we need one
	private final static int feedIdEquivalent = 999;
	private final ListView listview;


	public AppListLazyAdapter(Activity activity, Cursor cursor, ListView listview) {
		this.mActivity = activity;
		this.cursor = cursor;
		this.listview = listview;
		
		// Get column indexes from cursor
		titleCursorId		= cursor.getColumnIndex("title");
		appTypeCursorId	= cursor.getColumnIndex("type");
		imageUrlCursorId	= cursor.getColumnIndex("image_url");
		descriptionCursorId	= cursor.getColumnIndex("description");

		inflater = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		imageLoader = new DiscoverImageLoader(mActivity);
		
		// Check that images on disk are the ones we need
		checkImages();
	}

	@Override
	public int getCount() {
		return cursor.getCount();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not row data; callers read the row from the cursor.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		ViewWrapper wrapper = null;
		if (convertView == null) {
			// Inflated against the list for layout parameters but not attached, because the
			// ListView adds the row itself.
			vi = inflater.inflate(R.layout.app_row, listview, false);
			wrapper = new ViewWrapper(vi);
			vi.setTag(wrapper);
		} else {
			wrapper = (ViewWrapper) vi.getTag();
		}

			// The cursor must be moved to this row before any column is read, since rows are bound
			// on demand in any order.
			cursor.moveToPosition(position);
			wrapper.getTitle().setText(cursor.getString(titleCursorId));
			wrapper.getAppType().setText(cursor.getString(appTypeCursorId));
			wrapper.getDescription().setText(cursor.getString(descriptionCursorId));

		// The image view's tag records which URL this recycled view now shows.
		wrapper.getImage().setTag(cursor.getString(imageUrlCursorId));
		String imageUrl=cursor.getString(imageUrlCursorId);

		// Visibility is set in both branches because a recycled view may still carry the previous
		// row's state.
		if (imageUrl != null) {
			wrapper.image.setVisibility(View.VISIBLE);
			imageLoader.DisplayImage(feedIdEquivalent, imageUrl,
					wrapper.image);

		} else {
			wrapper.image.setVisibility(View.GONE);
		}
		return vi;
	}

	/*
	 * This method deletes files that are on disk but do not have an
	 * associated image in the XML feed database.
	 * It is called when displaying the listView
	 */
	public void checkImages() {
		Vector<String> oldVector = new Vector<String>();
		for (File f : mActivity.getCacheDir().listFiles()) {
			// Only files named with the prefix, such as "999-..." for feedIdEquivalent 999, are
			// candidates; other cache files are never touched.
			if (f.getName().startsWith(feedIdEquivalent + "-")) {
				oldVector.addElement(f.getName());
			}

		}

		String imagesHashName;
		String imageUrlName;
		String filename;

		// From the DB, check to see which of the images are present.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			imageUrlName = cursor.getString(imageUrlCursorId);
			if (imageUrlName != null) {
				// The name is rebuilt from the URL's String hashCode, so a hash of 42 would give
				// "999-42". Rows with a null URL keep no file.
				imagesHashName = cursor.getString(imageUrlCursorId).hashCode()
						+ "";
				filename = feedIdEquivalent + "-" + imagesHashName;
				oldVector.removeElement(filename);
				DLog.i(TAG, "Searching for (and attempting to remove filename "
						+ filename + " in vector");
			}
			cursor.moveToNext();
		}
		// At this stage, old Vector has a bunch of old files, so lets delete
		// them
		String absolutePath = mActivity.getCacheDir().getAbsolutePath();
		// A failed delete is only logged, and the entry is still removed, so the loop always ends.
		while (!oldVector.isEmpty()) {
			DLog.i(TAG, "Deleting file " + oldVector.firstElement());
			File file = new File(absolutePath + "/"
					+ oldVector.firstElement());
			boolean deleted = file.delete();

			if (!deleted) {
				DLog.e(TAG, "File not deleted!");
			}

			oldVector.remove(0);
		}

	}

	/**
	 * Caches the row's child views, found lazily with findViewById on first access and reused
	 * after that.
	 */
	public class ViewWrapper {
		public TextView title;
		public TextView appType;
		public TextView description;
		public ImageView image;
		private final View baseView;

		public ViewWrapper(View baseView) {
			this.baseView = baseView;
		}

		public TextView getTitle() {
			if (title == null) {
				title = (TextView) baseView.findViewById(R.id.title);
			}

			return title;
		}

		public TextView getAppType() {
			if (appType == null) {
				appType = (TextView) baseView.findViewById(R.id.appType);
			}

			return appType;
		}

		public TextView getDescription() {
			if (description == null) {
				description = (TextView) baseView.findViewById(R.id.description);
			}

			return description;
		}

		public ImageView getImage() {
			if (image == null) {
				image = (ImageView) baseView.findViewById(R.id.image);
			}

			return image;
		}

	}

}

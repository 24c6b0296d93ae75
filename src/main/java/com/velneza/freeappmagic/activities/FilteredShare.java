/*
 * Lists installed activities that can receive plain-text shares, skipping those whose process name
 * matches a fixed set of substrings. For each kept activity it builds a tappable row that sends
 * the subject, plus a message and market URL, directly to that activity. onCreate reads the
 * subject, message and marketURL extras, queries the PackageManager with a bare send intent, and
 * stores the finished rows in mListOfViews. The activity serves as its own ListAdapter and returns
 * those rows unchanged. Analytics sessions follow onStart and onStop, and Global registration
 * spans onCreate to onDestroy.
 */
package com.velneza.freeappmagic.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.DialogError;
import com.facebook.android.FacebookError;
import com.flurry.android.FlurryAgent;
import com.velneza.common.listeners.DoIntentOnClick;
import com.velneza.freeappmagic.Global;
import com.velneza.freeappmagic.R;

import java.util.List;
import java.util.Vector;

public class FilteredShare extends Activity implements ListAdapter {
  private static final String TAG = "FilteredShare";

  private String mSubject;

  private String mMessage;

  /**
   * This is appended to every row's text, so a missing extra adds the characters null to each
   * share.
   */
  private String mMarketURL;

  /*
   * Use this variable 'dynamicView' to access the Views inserted into it.
   */
  private ListView dynamicView;

  // A global data variable that acts as the intermediatery, for writting data
  // to, which dynamicView uses
  Vector<View> mListOfViews = new Vector<View>();

  @Override
  public void onCreate(final Bundle savedInfo) {
    super.onCreate(savedInfo);
    Global.register(this);
    final Intent receivedIntent;
    Intent intent = null;
    ResolveInfo app;
    Drawable resolveIcon;
    int iconDimension;

    setContentView(R.layout.filtered_share);
    dynamicView = (ListView) findViewById(R.id.shareListView);
    // Rows do not exist yet when the adapter is set; the loop below fills mListOfViews before the
    // list is first laid out.
    dynamicView.setAdapter(this);

    receivedIntent = getIntent();

    // Get the Subject and Message to send along with the intents
    mSubject = receivedIntent.getStringExtra("subject");
    mMessage = receivedIntent.getStringExtra("message");
    mMarketURL = receivedIntent.getStringExtra("marketURL");

    // The query intent has no extras and a null data URI, so only the action, category and type
    // decide which activities match.
    intent = new Intent(Intent.ACTION_SEND, null);

    // Only activities that declare the default category are returned, which is the category
    // implicit starts require.
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    // Generic - global share
    intent.setType("text/plain");

    final PackageManager pm = this.getPackageManager();
    final List<ResolveInfo> activityList = pm.queryIntentActivities(intent, 0);
    for (int i = 0; i < activityList.size(); i++) {
      app = activityList.get(i);
      resolveIcon = app.loadIcon(pm);

      resolveIcon.getIntrinsicWidth();
      resolveIcon.getIntrinsicHeight();
    }

    for (int i = 0; i < activityList.size(); i++) {
      // Exclusions are substring tests on the process name, checked in order until one matches.
      // For example, the org.mozilla entry skips any process name containing that text, whatever
      // follows it.
      app = activityList.get(i);
      // This is printed before the exclusion checks, so skipped activities are printed too.
      System.out.println(app.activityInfo.name + "::" + app.activityInfo + "::"
          + app.activityInfo.processName);

      // Exclude Google Now and Google Quick Search
      if (app.activityInfo.processName
          .contains("com.google.android.googlequicksearchbox")) {
        continue;

        // Bluetooth
      } else if (app.activityInfo.processName.contains("com.android.bluetooth")) {
        continue;

        // BeyondPod, RSS reader
      } else if (app.activityInfo.processName.contains("mobi.beyondpod")) {
        continue;

        // Exclude Google Translate
      } else if (app.activityInfo.processName
          .contains("com.google.android.apps.translate")) {
        continue;

        // Dropbox
      } else if (app.activityInfo.processName.contains("com.dropbox")) {
        continue;

        // Evernote
      } else if (app.activityInfo.processName.contains("com.evernote")) {
        continue;
        // Barcode Scanner
      } else if (app.activityInfo.processName.contains("com.google.zxing")) {
        continue;
        // Samsung

      } else if (app.activityInfo.processName.contains("com.sec")) {
        continue;

        // Firefox
      } else if (app.activityInfo.processName.contains("org.mozilla")) {
        continue;

        // Flipboard
      } else if (app.activityInfo.processName.contains("flipboard")) {
        continue;
        // Movie Tube
      } else if (app.activityInfo.processName
          .contains("com.firestudio.movietube")) {
        continue;
      }

      final Drawable iconDrawable = app.loadIcon(pm);
      final LinearLayout itemView = new LinearLayout(this);

      itemView.setOrientation(LinearLayout.HORIZONTAL);

      final ImageView imageView = new ImageView(this);

      imageView.setImageDrawable(iconDrawable);

      // The pixel dimension is truncated by the cast, so 63.5 becomes 63, and it is used for both
      // sides of the icon.
      iconDimension = (int) getResources().getDimension(R.dimen.share_icon_size);
      final LayoutParams layoutParams = new LayoutParams(iconDimension,
          iconDimension);

      imageView.setLayoutParams(layoutParams);
      itemView.addView(imageView);

      itemView.setBackgroundResource(R.drawable.share_list_background_colors);

      final TextView textView = new TextView(this);

      textView.setText(app.loadLabel(pm));
      textView.setTextColor(Color.BLACK);

      // Aligning the text View to the center of the icon
      final LayoutParams layoutParamsText = new LayoutParams(
          LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      layoutParamsText.gravity = Gravity.CENTER_VERTICAL;
      textView.setPadding(20, 0, 0, 0);

      textView.setLayoutParams(layoutParamsText);
      itemView.addView(textView);

      // Update the click listener/intent

      String message = "";

      // Twitter gets only the market URL
      if (!app.activityInfo.processName.contains("com.twitter")) {
        // For the single process-name substring tested here, the message is left out and the
        // shared text is only the market URL.
        message = message + mMessage;
      }

      // No separator is added: a message "Try it" and a URL "X" give "Try itX", so any spacing
      // must come from the extras themselves.
      message = message + mMarketURL;

      // A new intent per row replaces the query intent, and unlike the query intent this one
      // carries subject and text.
      intent = new Intent(Intent.ACTION_SEND);

      intent.putExtra(Intent.EXTRA_SUBJECT, mSubject);

      intent.putExtra(Intent.EXTRA_TEXT, message);

      intent.setType("text/plain");

      // Point the intent at this specific activity
      final ComponentName component = new ComponentName(
          app.activityInfo.packageName, app.activityInfo.name);
      // The explicit component sends the share straight to this activity without a chooser.
      intent.setComponent(component);
      // The row's click listener keeps this row's intent, so every row launches its own target.
      itemView.setOnClickListener(new DoIntentOnClick(this, intent));

      // Rows keep the order of the query result, minus the skipped entries.
      mListOfViews.add(itemView);
    }

  }

  //
  // FACEBOOK METHODS
  //

  public void onFacebookError(final FacebookError e) {
  }

  public void onError(final DialogError e) {
  }

  public void onCancel() {
  }

  public void onComplete(final Bundle values) {
  }

  /*
   * Activity Life cycles
   */
  @Override
  protected void onResume() {
    super.onResume();
    Log.i(TAG, "onResume called");
  }

  protected void onStart() {
    super.onStart();
    Log.i(TAG, "onStart called");
    // Starts the analytics session that onStop ends.
    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
  }

  protected void onStop() {
    super.onStop();
    Log.i(TAG, "onStop called");
    FlurryAgent.onEndSession(this);
  }

  public void onDestroy() {
    // Unregistered before super.onDestroy, balancing the register call in onCreate.
    Global.unregister(this);
    super.onDestroy();
  }

  //
  // LIST ADAPTER METHODS
  //

  @Override
  public boolean areAllItemsEnabled() {
    return true;
  }

  @Override
  public boolean isEnabled(final int position) {
    return true;
  }

  /**
   * Observers are ignored, which the adapter gets away with only because its rows are fixed once
   * onCreate finishes.
   */
  @Override
  public void registerDataSetObserver(final DataSetObserver observer) {

  }

  @Override
  public void unregisterDataSetObserver(final DataSetObserver observer) {

  }

  @Override
  public int getCount() {
    // Zero when no activity resolved or every one was excluded.
    return mListOfViews.size();
  }

  @Override
  public Object getItem(final int position) {
    return null;
  }

  @Override
  public long getItemId(final int position) {
    return 0;
  }

  @Override
  public int getItemViewType(final int position) {
    return 0;
  }

  @Override
  public View getView(final int position, final View convertView, final ViewGroup parent) {
    // Returns the stored row as is, without using convertView, so each position always shows the
    // same view object.
    return mListOfViews.get(position);
  }

  @Override
  public int getViewTypeCount() {
    return 1;
  }

  @Override
  public boolean hasStableIds() {
    return false;
  }

  @Override
  public boolean isEmpty() {
    return false;
  }

}

/*
 * Lists the installed activities that accept a plain-text send, minus those whose process name
 * matches a fixed list of substrings, and lets the user launch one with a prefilled address,
 * subject and body. onCreate reads the subject, message and email extras and asks the
 * PackageManager which activities handle an equivalent send intent. It then builds one row view
 * per kept activity, each with its own explicit intent. The activity is its own ListAdapter and
 * serves those prebuilt rows from mListOfViews, which nothing in this class changes after
 * onCreate.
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

public class FilteredContact extends Activity implements ListAdapter {
  private static final String TAG = "FilteredShare";

  private String mSubject;
  private String mMessage;
  /**
   * This is null when the starting intent lacks the extra, and it is still wrapped into a
   * one-element address array.
   */
  private String mEmail;

  /*
   * Use this variable 'dynamicView' to access the Views inserted into
   * it.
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

    setContentView(R.layout.filtered_contact);
    dynamicView = (ListView) findViewById(R.id.shareListView);
    // The adapter is attached while the row list is still empty; the rows are added later in this
    // method, before the list is first laid out.
    dynamicView.setAdapter(this);

    receivedIntent = getIntent();

    // Get the Subject and Message to send along with the intents
    mSubject = receivedIntent.getStringExtra("subject");
    mMessage = receivedIntent.getStringExtra("message");
    mEmail = receivedIntent.getStringExtra("email");

    // This intent is only a template for queryIntentActivities and is never started itself.
    final Intent sendIntent = new Intent(Intent.ACTION_SEND);
    sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { mEmail });
    sendIntent.putExtra(Intent.EXTRA_SUBJECT, mSubject);
    sendIntent.putExtra(Intent.EXTRA_TEXT, mMessage);
    sendIntent.setType("text/plain");

    final PackageManager pm = this.getPackageManager();
    // Flag 0 requests no extra match filtering. An empty result builds no rows, so the list shows
    // nothing.
    final List<ResolveInfo> activityList = pm.queryIntentActivities(sendIntent,
        0);
    for (int i = 0; i < activityList.size(); i++) {
      app = activityList.get(i);
      resolveIcon = app.loadIcon(pm);

      resolveIcon.getIntrinsicWidth();
      resolveIcon.getIntrinsicHeight();
    }

    for (int i = 0; i < activityList.size(); i++) {
      // Each exclusion is a substring test on the process name, not an exact match, and the first
      // matching branch skips the entry with continue. For example, the com.sec check would also
      // skip a process named com.secure.app.
      app = activityList.get(i);
      // This is printed before the exclusion checks, so skipped activities appear in the output
      // too.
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

        // Flipboard
      } else if (app.activityInfo.processName.contains("flipboard")) {
        continue;
        // Skype
      } else if (app.activityInfo.processName.contains("com.skype")) {
        continue;
        // YouTube share app
      } else if (app.activityInfo.processName
          .contains("com.milkway.activity.shareYoutube")) {
        continue;

        // Facebook
      } else if (app.activityInfo.processName.contains("com.facebook")) {
        continue;

        // Naver Line
      } else if (app.activityInfo.processName.contains("jp.naver.line")) {
        continue;

        // Twitter
      } else if (app.activityInfo.processName.contains("com.twitter")) {
        continue;

        // LinkedIn
      } else if (app.activityInfo.processName.contains("com.linkedin")) {
        continue;

        // WhatsApp
      } else if (app.activityInfo.processName.contains("com.whatsapp")) {
        continue;

        // Google Plus
      } else if (app.activityInfo.processName.contains("com.google.android.apps.plus")) {
        continue;
        // SMS
      } else if (app.activityInfo.processName.contains("com.android.mms")) {
        continue;
        // Movie Tube
      } else if (app.activityInfo.processName.contains("com.firestudio.movietube")) {
        continue;
        // Firefox
      } else if (app.activityInfo.processName.contains("org.mozilla")) {
        continue;
      }

      final Drawable iconDrawable = app.loadIcon(pm);
      final LinearLayout itemView = new LinearLayout(this);

      itemView.setOrientation(LinearLayout.HORIZONTAL);

      final ImageView imageView = new ImageView(this);

      imageView.setImageDrawable(iconDrawable);

      // getDimension returns pixels as a float and the cast truncates, so 47.9 becomes 47. The
      // same value sets both width and height, giving a square icon.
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
      // The 20 pixels of left padding space the label from the icon; the value is raw pixels, not
      // scaled by screen density.
      textView.setPadding(20, 0, 0, 0);

      textView.setLayoutParams(layoutParamsText);
      itemView.addView(textView);

      // Update the click listener/intent

      String message = "";
      // String concatenation turns a missing message extra into the four characters null rather
      // than throwing.
      message = message + mMessage;

      // A fresh intent is made for each row because each one is bound to a different target
      // component below.
      intent = new Intent(Intent.ACTION_SEND);
      intent.putExtra(Intent.EXTRA_EMAIL, new String[] { mEmail });
      intent.putExtra(Intent.EXTRA_SUBJECT, mSubject);

      intent.putExtra(Intent.EXTRA_TEXT, message);

      intent.setType("text/plain");

      // Point the intent at this specific activity
      ComponentName component = new ComponentName(
          app.activityInfo.packageName, app.activityInfo.name);
      // With an explicit component the system skips its chooser and starts exactly this resolved
      // activity.
      intent.setComponent(component);
      // Each row holds its own intent through DoIntentOnClick, so a tap targets that row's app and
      // no other.
      itemView.setOnClickListener(new DoIntentOnClick(this, intent));

      // Rows keep the order of the query result, minus the skipped entries.
      mListOfViews.add(itemView);
    }

  }

  //
  // FACEBOOK METHODS
  //

  public void onFacebookError(FacebookError e) {
  }

  public void onError(DialogError e) {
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
    // Opens the analytics session that onStop ends, pairing one session with each start and stop.
    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
  }

  protected void onStop() {
    super.onStop();
    Log.i(TAG, "onStop called");
    FlurryAgent.onEndSession(this);
  }

  public void onDestroy() {
    // Unregistered before super.onDestroy to balance the register call in onCreate.
    Global.unregister(this);
    super.onDestroy();
  }

  //
  // LIST ADAPTER METHODS
  //

  @Override
  public boolean areAllItemsEnabled() {
    // Every row is enabled, so each one can be tapped.
    return true;
  }

  @Override
  public boolean isEnabled(final int position) {
    return true;
  }

  /**
   * Observers are not stored, so the list is never told of changes; mListOfViews is filled only in
   * onCreate.
   */
  @Override
  public void registerDataSetObserver(final DataSetObserver observer) {

  }

  @Override
  public void unregisterDataSetObserver(final DataSetObserver observer) {

  }

  @Override
  public int getCount() {
    // The count equals the number of kept activities, which is zero if none resolved or all were
    // excluded.
    return mListOfViews.size();
  }

  @Override
  public Object getItem(final int position) {
    // Rows carry no separate data objects, because the row views themselves are the content;
    // getItem and getItemId therefore return fixed values.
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
  public View getView(final int position, final View convertView,
      final ViewGroup parent) {
    // This returns the prebuilt row and ignores convertView, so rows are never recycled. That
    // works because one view per position is held for the activity's lifetime.
    return mListOfViews.get(position);
  }

  @Override
  public int getViewTypeCount() {
    // A single view type agrees with getItemViewType returning 0 for every position.
    return 1;
  }

  @Override
  public boolean hasStableIds() {
    // False fits getItemId returning the same 0 for every position.
    return false;
  }

  @Override
  public boolean isEmpty() {
    return false;
  }

}

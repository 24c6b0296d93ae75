/*
 * Shows a static screen of two styled text blocks and two links out of the app. onCreate wraps two
 * string resources in small HTML pages and loads each into its own WebView, using the app's assets
 * as the base. It also wires the store button and a text label to onClick, which launches a view
 * intent chosen by which view was tapped. The lifecycle callbacks open an analytics session in
 * onStart and close it in onStop, and pair Global.register in onCreate with Global.unregister in
 * onDestroy.
 */
package com.velneza.freeappmagic.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.velneza.freeappmagic.Global;
import com.velneza.freeappmagic.R;

/**
 * Displays an about and more apps screen
 * 
 */
public class About extends Activity implements View.OnClickListener {
  /**
   * Each WebView is filled once in onCreate from its own string resource and never reloaded.
   */
  private WebView aboutWebView;
  private WebView moreWebView;

  /**
   * Both labels get the bundled font, and velnezaTextView also acts as a link handled in onClick.
   */
  private TextView visitTextView;
  private TextView velnezaTextView;
  private ImageButton gPlayBtn;

  private static final String TAG = "About";

  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // This registration is undone in onDestroy, so each instance is registered once for its whole
    // lifetime.
    Global.register(this);
    setContentView(R.layout.about);

    aboutWebView = (WebView) findViewById(R.id.aboutWebView);
    moreWebView = (WebView) findViewById(R.id.moreWebView);
    visitTextView = (TextView) findViewById(R.id.visitTextView);
    velnezaTextView = (TextView) findViewById(R.id.velnezaTextView);
    gPlayBtn = (ImageButton) findViewById(R.id.gPlayBtn);

    aboutWebView.setVerticalScrollBarEnabled(false);
    // The string resource is inserted raw inside the span, so any markup it holds renders as HTML;
    // the inline body style removes margins and turns off text selection and the touch callout.
    String aboutHTMLString = "<html>\n"
        + " <head><link href=\"styles.css\" rel=\"stylesheet\" type=\"text/css\"/></head>\n"
        + " <body style=\"text-align:justify;margin:0;padding:0;"
        + "-webkit-user-select:none;-webkit-touch-callout:none;"
        + "\"><span class=\"phon\">\n"
        + getString(R.string.ABOUT_BRAND_NAME_PARAG) + "</span></body>\n"
        + "</html>";
    // The asset base URL lets the relative styles.css link resolve to the file in the app's assets
    // folder.
    aboutWebView.loadDataWithBaseURL("file:///android_asset/", aboutHTMLString,
        "text/html", "utf-8", null);

    // Disable long press on the web text
    aboutWebView.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        // Returning true consumes the long press, so the WebView never starts its own selection or
        // context handling.
        return true;
      }
    });

    aboutWebView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Force a redraw once the page has loaded
        aboutWebView.invalidate();
      }
    });

    moreWebView.setVerticalScrollBarEnabled(false);
    String moreHTMLString = "<html>\n"
        + " <head><link href=\"styles.css\" rel=\"stylesheet\" type=\"text/css\"/></head>\n"
        + " <body style=\"text-align:justify;margin:0;padding:0;"
        + "-webkit-user-select:none;-webkit-touch-callout:none;"
        + "\"><span class=\"phon\">\n"
        + getString(R.string.MORE_BRAND_NAME_PARAG) + "</span></body>\n"
        + "</html>";
    moreWebView.loadDataWithBaseURL("file:///android_asset/", moreHTMLString,
        "text/html", "utf-8", null);

    // Disable long press on the web text
    moreWebView.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        return true;
      }
    });

    moreWebView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Force a redraw once the page has loaded
        moreWebView.invalidate();
      }
    });

    // The font is read from assets each time the screen is created, and both labels share this one
    // Typeface.
    Typeface font = Typeface.createFromAsset(getAssets(),
        "SourceSansPro-Regular.otf");
    visitTextView.setTypeface(font);
    velnezaTextView.setTypeface(font);

    // The activity is the single listener for both views, and onClick tells them apart by
    // reference.
    gPlayBtn.setOnClickListener(this);
    velnezaTextView.setOnClickListener(this);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onClick(final View viewSource) {

    // Identity comparison works because the fields hold the exact view objects that were given
    // this listener.
    if (viewSource == gPlayBtn) {

      Log.i(TAG, "Opening Market Examplesoft Apps");
      // The store-scheme URI opens a publisher search in an installed store app; if no activity
      // can handle it, startActivity throws ActivityNotFoundException.
      Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
          .parse("market://search?q=pub:Examplesoft"));
      startActivity(browserIntent);
    } else if (viewSource == velnezaTextView) {
      Log.i(TAG, "Open examplesoft URL");
      Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
          .parse("http://www.examplesoft.example"));
      startActivity(browserIntent);
    } else {
      // Reached only if some other view is given this listener; nothing is launched in that case.
      Log.e(TAG, "Unrecognised button clicked on app page");
    }
  }

  /*
   * Activity Life cycles
   */
  @Override
  protected void onResume() {
    super.onResume();
    Log.i(TAG, "onResume called");
  }

  @Override
  protected void onStart() {
    super.onStart();
    Log.i(TAG, "onStart called");
    // Opens the analytics session that onStop closes, so each visible period counts as one
    // session.
    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
  }

  @Override
  protected void onStop() {
    super.onStop();
    Log.i(TAG, "onStop called");
    FlurryAgent.onEndSession(this);
  }

  @Override
  public void onDestroy() {
    // Unregistered before super.onDestroy, mirroring the register call at the start of onCreate.
    Global.unregister(this);
    super.onDestroy();
  }

  @Override
  public final boolean onPrepareOptionsMenu(final Menu menu) {
    // Hands this activity to Global.popToRoot whenever the menu would be prepared, and returning
    // false keeps any options menu from being shown.
    Global.popToRoot(this);
    return false;
  }

}

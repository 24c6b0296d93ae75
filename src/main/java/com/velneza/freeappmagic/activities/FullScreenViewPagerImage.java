/*
 * Shows the screenshots stored under the intent's "dateString" as a swipeable full-screen gallery.
 * It opens on the image whose URL equals "imagePath". onCreate fills the static URL and
 * orientation arrays, and the static adapter and fragment classes read them directly, so they must
 * be set before the pager builds any page. The adapter makes one fragment per screenshot, and each
 * fragment asks the shared ImageLoader to fill its ImageView. The start page is applied through a
 * posted Runnable and again in onResume, and tapping an image closes the whole screen.
 */
package com.velneza.freeappmagic.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.velneza.common.appdata.AppData;
import com.velneza.common.lazyloadcache.ImageLoader;
import com.velneza.common.tools.Utils;
import com.velneza.freeappmagic.Global;
import com.velneza.freeappmagic.R;

/***
 * Creates a full screen image gallery where the user is able to swipe right or left to view the next image
 */
public class FullScreenViewPagerImage extends FragmentActivity implements DialogInterface.OnCancelListener {

    /**
     * Static so the static nested classes can read it without holding the activity; each onCreate
     * replaces it, so the gallery opened last is the one every page reads.
     */
    private static String[] mScreenshots;
    /**
     * Orientation flags as "true"/"false" text, one per screenshot. Fragments index it with the
     * same position as mScreenshots, so it needs an entry for every screenshot.
     */
    private static String[] mScreenshotsLandscapeString;
    private static int mPresentNumber = 1;
    private ViewPager mPager;
    /**
     * Page to show first; it is set once from the image path and is not updated when the user
     * swipes.
     */
    private int mPagerPosition;
    private static ImageLoader mImageLoader;


    private static final String TAG = "FullScreenViewPagerImage";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Now initialise the activity.
        super.onCreate(savedInstanceState);

        Global.register(this);

        setContentView(R.layout.fullscreen_viewpager_image);
        mPagerPosition = 1;

        String imagePath = this.getIntent().getStringExtra("imagePath");
        String dateString = this.getIntent().getStringExtra("dateString");

        mScreenshots = AppData.getScreenshotUrlStrings(dateString);
        boolean orientations[] = AppData.getScreenshotOrientations(dateString);
        // Each boolean becomes its text form at the same index, so a true at index 2 is stored as
        // "true" at index 2, the form DisplayImage is given beside the URL.
        mScreenshotsLandscapeString = new String[orientations.length];
        for (int i = 0; i < orientations.length; i++)
            mScreenshotsLandscapeString[i] = new Boolean(orientations[i]).toString();

        mPager = (ViewPager) findViewById(R.id.vpager);

        mPager.setAdapter(new FullScreenImageAdapter(getSupportFragmentManager()));

        // Shared by every fragment, whose onCreateView calls DisplayImage on it.
        mImageLoader = new ImageLoader(this);

        // Stays 0 when no screenshot URL matches the requested path.
        mPagerPosition = findPosition(imagePath);

        mPager.getAdapter().notifyDataSetChanged();


        // Posting defers setCurrentItem to a later turn of the main thread's message loop, after
        // onCreate has returned and the pager has its adapter.
        Handler h = new Handler();
        h.post(new Runnable() {
            public void run() {
                mPager.setCurrentItem(mPagerPosition);
            }
        });


    }

    /**
     * Scans every entry without stopping, so with duplicates the last match wins: for ["a", "b",
     * "a"] and "a" it returns 2. With no match, or a null url, it returns 0.
     */
    private int findPosition(String url) {
        int pos = 0;
        for (int i = 0; i < mScreenshots.length; i++) {
            if (mScreenshots[i].equals(url))
                pos = i;
        }
        return pos;
    }


    @Override
    protected void onResume() {
        super.onResume();

        Utils.DLog.i(TAG, "onResume called");
        // Re-applies the start page on every resume. Swipes never change mPagerPosition, so coming
        // back to this screen shows the image first opened, not the one last viewed.
        mPager.setCurrentItem(mPagerPosition);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);


    }


    @Override
    protected void onStart() {
        super.onStart();
        Utils.DLog.i(TAG, "onStart called");
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Utils.DLog.i(TAG, "onStop called");
        FlurryAgent.onEndSession(this);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        Utils.DLog.i(TAG, "onCancel called");
        if (mImageLoader != null) {
        }

        // Cancelling the dialog this activity listens to closes the gallery.
        finish();
    }

    @Override
    public void onDestroy() {
        Global.unregister(this);

        if (mImageLoader != null) {
        }

        super.onDestroy();
    }

    /**
     * The fragment which displays the individual image
     */
    public static class FullScreenImageFragment extends Fragment {
        String url = "";
        Integer position = 0;


        /**
         * The fragment framework needs this no-argument constructor. The adapter sets url and
         * position on the new instance afterwards.
         */
        public FullScreenImageFragment() {
            super();
            // Retaining the instance keeps url and position, which are plain fields rather than
            // arguments, across a configuration change.
            setRetainInstance(true);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ImageView img = new ImageView(getActivity());

            // Gives each page's view an id that differs by position.
            img.setId(position + 12345);

            img.setAdjustViewBounds(true);
            img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // The view is tagged with its screenshot URL.
            img.setTag(mScreenshots[position]);

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
            lp.setMargins(0, 0, 0, 0);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);


            // Loads the image for this position into img, with the orientation text from the same
            // index.
            mImageLoader.DisplayImage(mScreenshots[position],mScreenshotsLandscapeString[position],img,true);

            // This is set after DisplayImage, so FIT_XY replaces the CENTER_INSIDE set above and
            // the image is stretched to the view's bounds.
            img.setScaleType(ImageView.ScaleType.FIT_XY);


            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap ends the whole activity, not just this page.
                    getActivity().finish();
                }
            });

            return img;
        }


        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        }


        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            return super.onOptionsItemSelected(item);
        }


    }

    final static class FullScreenImageAdapter extends FragmentPagerAdapter {
        public FullScreenImageAdapter(FragmentManager fm) {
            super(fm);

        }

        @Override
        public int getCount() {
            // One page per screenshot URL, so mScreenshots must be set before the pager asks for a
            // count.
            return mScreenshots.length;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when the fragment manager holds no fragment for
            // the position yet, so the fields set here stay with the fragment it keeps.
            FullScreenImageFragment f = new FullScreenImageFragment();
            f.url = mScreenshots[position];
            f.position = position;
            return f;
        }

    }
}

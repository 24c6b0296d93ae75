/*
 * Holds one present from the feed, as one entry of the list the download tasks return.
 * AppData.saveJson writes it field by field into preferences, while mError and mErrorMsg mark the
 * placeholder entry the tasks insert on failure.
 */
package com.velneza.common.appdata;

import java.util.Arrays;

public final class JsonData
    {
        public int mPresentNumber=0;
        public String mApplicationID="";
        public String mTitle="";
        public String mDeveloper="";
        public String mDescription="";
        public String mWhyWeLikeIt="";
        public double mOriginalPrice=0.0;
        public double mCurrentPrice=0.0;
        public String mIconURL="";
        public String mLargeIconURL="";
        /**
         * Has no default, and saveJson reads mScreenshots.length, so it must be set on every entry
         * that gets saved; the landscape array may be shorter.
         */
        public String [] mScreenshots;
        public String [] mScreenshotsLandscape;
        public double mUserRating=0.0;
        public int mUserRatingCount=0;
        public int mFacebookLikes=0;
        public String mLink="";
        public boolean mError=false;
        public String mErrorMsg=null;
        public String mLastModified=null;
        /**
         * The literal "bonus" sends the entry to a bonus file; any other value becomes part of its
         * appPrefNew file name.
         */
        public String mDateString="30041988";
        public String mSurpriseID="0";

    /**
     * Arrays.toString prints null for screenshot arrays that were never set, instead of throwing.
     */
    @Override
    public final String toString() {
        return "JsonData{"+
        "\nmPresentNumber:" + mPresentNumber +
        "\nmApplicationID:" +mApplicationID +
        "\nmTitle:" + mTitle +
        "\nmDeveloper:" + mDeveloper +
        "\nmDescription:" + mDescription +
        "\nmWhyWeLikeIt:" + mWhyWeLikeIt +
        "\nmOriginalPrice:" + mOriginalPrice +
        "\nmCurrentPrice:" + mCurrentPrice +
        "\nmIconURL:" + mIconURL +
        "\nmLargeIconURL:" + mLargeIconURL +
        "\nmScreenshots:" + Arrays.toString(mScreenshots) +
        "\nmScreenshotsLandscape:" + Arrays.toString(mScreenshotsLandscape) +
        "\nmUserRating:" + mUserRating +
        "\nmUserRatingCount:" + mUserRatingCount +
        "\nmFacebookLikes:" + mFacebookLikes +
        "\nmLike:" + mLink +
        "\nmError:" + mError +
        "\nmErrorMsg:" + mErrorMsg +
        "\nmLastModified:" + mLastModified +
        "\nmDateString:" + mDateString +
        "\nmSurpriseID:" + mSurpriseID +
        "\n}\n";
    }


}

package com.velneza.common.listeners;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

/**
 * Starts an Intent on onClick() event. To use:
 * // Build the "web view" on tap - startActivity(Intent)
 * final Intent webViewIntent = new Intent(this, WebViewActivity.class);
 * myImageView.setOnClickListener(new DoIntentOnClick(this, webViewIntent));
 */

public class DoIntentOnClick implements View.OnClickListener
{
	private final Intent mIntent;
    private final Context mOwner;

    public DoIntentOnClick(Context owner, Intent intent) 
    {
        mIntent = intent;
        mOwner = owner;
    }

	@Override
	public void onClick(View v)
	{
        mOwner.startActivity(mIntent);
        ((Activity)mOwner).finish();
	}

}

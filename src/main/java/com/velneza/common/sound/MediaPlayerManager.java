package com.velneza.common.sound;

import android.content.Context;
import android.media.MediaPlayer;

import com.velneza.common.tools.Utils;

/**
 * Manages sounds that are longer than recommended for android.media.SoundPool.
 * Plays one sound at a time on infinite loop and stops after a MediaPlayer.release() call.
 *
 * Uses MediaPlayer from the android.media API.
 */
public class MediaPlayerManager {
	private static final String TAG = "MediaPlayerManager";

	private MediaPlayer mMediaPlayer;
	private Context mContext;
	private boolean mMuted;

	public MediaPlayerManager(Context theContext, boolean muted){
        mContext = theContext;
        mMuted = muted;
	}

	public boolean isMuted() {
		return mMuted;
	}

	public void setMuted(boolean mMuted) {
		this.mMuted = mMuted;
	}

    public void play(int soundID){
    	if (!mMuted){
    		if(mMediaPlayer == null)
    	        mMediaPlayer = MediaPlayer.create(mContext, soundID);

    		if (mMediaPlayer != null) {
				try{
    				mMediaPlayer.start();
    				mMediaPlayer.setLooping(true);
    			}
    			catch (java.lang.IllegalStateException e){
    				Utils.DLog.i(TAG, "In the wrong state...trying to play again");
    				mMediaPlayer.release();
    				mMediaPlayer = MediaPlayer.create(mContext, soundID);
	        		try {
	    				mMediaPlayer.start();
	    				mMediaPlayer.setLooping(true);
					} catch (IllegalStateException e1) {
						e1.printStackTrace();
					}
    			}
    		}
    	}
    }

    public void release(){
    	if (mMediaPlayer == null)
    		return;

    	mMediaPlayer.release();
    	mMediaPlayer = null;
    }
}

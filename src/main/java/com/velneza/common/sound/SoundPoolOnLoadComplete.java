/*
 * Hides the SDK difference in SoundPool load notifications behind one singleton per variant,
 * chosen by SDK version. getInstance picks PreFroyo on ECLAIR_MR1 or older and FroyoAndBeyond
 * otherwise, each created lazily through its own Holder class. SoundManager passes its pool to
 * setOnLoadComplete. On newer SDKs that call installs a platform listener, which forwards every
 * load event through callCustomOnLoadCompleteListener to the registered SoundManager. The older
 * variant returns the pool untouched and never reports loads.
 */
package com.velneza.common.sound;

import android.media.SoundPool;
import android.os.Build;

import com.velneza.common.tools.Utils;

/**
 * Called only by SoundManager.java
 * Allows app to determine if a SoundPool has finished loading a sound if SDK >= FROYO.
 *
 */
public abstract class SoundPoolOnLoadComplete {

    /**
     * The singleton holds only one listener, so each SoundManager that calls setOnLoadComplete
     * replaces the previous one, and load events from any earlier pool reach the latest manager.
     */
    private CustomOnLoadCompleteListener mCustomOnLoadCompleteListener;

    public static SoundPoolOnLoadComplete getInstance() {
        return Utils.getSDKVersion() <= Build.VERSION_CODES.ECLAIR_MR1? 
            PreFroyo.Holder.sInstance
            : FroyoAndBeyond.Holder.sInstance;
    }

    public abstract SoundPool setOnLoadComplete(SoundPool sp, SoundManager soundManager);

    public void setCustomOnLoadCompleteListener(
            CustomOnLoadCompleteListener listener) {
        mCustomOnLoadCompleteListener = listener;
    }

    public void callCustomOnLoadCompleteListener(SoundPool sp, int sampleId, int status) {
        // Under PreFroyo this stays null, since only FroyoAndBeyond registers a listener, so the
        // call does nothing.
        if (mCustomOnLoadCompleteListener != null) {
            // Call the listener in the SoundManager class!
            mCustomOnLoadCompleteListener.customOnLoadComplete(sp, sampleId, status);
        }
    }

    /**
     * Implemented by SoundManager to be told when a sound has finished loading.
     */
    public interface CustomOnLoadCompleteListener{
        public void customOnLoadComplete(SoundPool sp, int sampleId, int status);
    }

    private static class FroyoAndBeyond extends SoundPoolOnLoadComplete {
        @Override
        public SoundPool setOnLoadComplete(final SoundPool soundPool,
                SoundManager soundManager) {
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                
                @Override
                public void onLoadComplete(SoundPool sp, int sampleId,
                        int status) {
                    // Call the listener in the SoundManager class!
                    callCustomOnLoadCompleteListener(sp, sampleId, status);

                }
            });
            setCustomOnLoadCompleteListener(soundManager);
            return soundPool;
        }
        private static class Holder {
            static final FroyoAndBeyond sInstance = new FroyoAndBeyond();
        }
    }
    
    private static class PreFroyo extends SoundPoolOnLoadComplete {
        @Override
        public SoundPool setOnLoadComplete(final SoundPool soundPool,
                SoundManager soundManager) {
            return soundPool;
        }
        private static class Holder {
            static final PreFroyo sInstance = new PreFroyo();
        }
    }
}

package com.velneza.common.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.velneza.common.tools.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Uses SoundPool from the Media/Audio API
 * To use with a simple activity:
 *
 * public final class MainApp extends Activity {
 * private SoundManager soundManager;
 * private int[] ids = {R.raw.intro};
 *
 * protected void onCreate(Bundle savedInstanceState)
 * {
 *     super.onCreate(savedInstanceState);
 *     setContentView(R.layout.main);
 *
 *     soundManager = new SoundManager(this,false);
 *     for (int id : ids) {
 *     	soundManager.addSound(id, R.raw.intro);
 *     }
 * }
 *
 * Call playSound(<id>) to play the sound. Make sure you know when a sound should stop.
 * Always call release() when you're closing the activity or have finished using the SoundPool.
 *
 */
public class SoundManager
implements SoundPoolOnLoadComplete.CustomOnLoadCompleteListener{

	private static final String TAG = "SoundManager";

	private SoundPool mSoundPool;
	private HashMap<Integer, Integer> mSoundPoolMap;
	private HashMap<Integer, Integer> mPlaySoundLoadedMap;
	private final ArrayList<Integer> mStreamIds = new ArrayList<Integer>();
    private AudioManager  mAudioManager;
    private Context mContext;
    private boolean mMuted;

    // SDK Compatibility
    private final SoundPoolOnLoadComplete mSoundPoolOnLoadHolder
            = SoundPoolOnLoadComplete.getInstance();

	public  SoundManager(Context theContext, boolean muted){
        mContext = theContext;
        mMuted = muted;
        mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        mSoundPoolMap = new HashMap<Integer, Integer>();
        mPlaySoundLoadedMap = new HashMap<Integer, Integer>();
        mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);

        // Check if the current published SDK is higher than FROYO in order to set the listener for
        // onLoadComplete().
        // Return a SoundPool that is used below instead of the one above.
        mSoundPool = mSoundPoolOnLoadHolder.setOnLoadComplete(mSoundPool, this);
    }

	public boolean addSound(int index,int SoundID){
		boolean result = true;
		if (mSoundPoolMap == null || mSoundPool == null){
			Utils.DLog.w(TAG, "Returning false from addSound().");
			result = false;
		} else{
			mSoundPoolMap.put(index, mSoundPool.load(mContext, SoundID, 1));
			Utils.DLog.i(TAG, "Returning true from addSound().");
		}
		return result;
	}

	/**
	 * Play a sound one time.
	 * @param index the sound ID you're playing
	 * @return Boolean - False if the sound pool is not available.
	 */
	public boolean playSound(int index){
		return playSound(index, 0);
	}

    /**
	 * Play a sound on infinite loop.
	 * Mute or release the manager in order to stop an infinite loop.
	 * @param index
	 * @return Boolean - False if the sound pool is not available.
	 */
	public boolean playLoopedSound(int index){
		return playSound(index, -1);
	}

	private boolean playSound(int index, int loopvalue){
		boolean result = true;
		if (!mMuted){
        	if(mAudioManager != null && mSoundPoolMap!= null && mSoundPool != null){

    			float streamVolumeCurrent = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    			float streamVolumeMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    			float volume = streamVolumeCurrent / streamVolumeMax;

    			int id = mSoundPool.play(mSoundPoolMap.get(index), volume, volume, 1, loopvalue, 1f);
    			if ( id != 0){
    				mStreamIds.add(id);
    				Utils.DLog.i(TAG, "Sound played successfully.");
    			} else {
    				mPlaySoundLoadedMap.put(index, loopvalue);
    				Utils.DLog.w(TAG, "playSound() returned 0.");
    			}
        	} else {
        		Utils.DLog.w(TAG, "Something is null in playSound().");
        		result = false;
        	}
		} else {
			Utils.DLog.i(TAG, "We're muted. Staying quiet.");
		}
		return result;
	}

	public void release(){
		if (mSoundPool != null) {
			mSoundPool.release();
        }
		mSoundPool = null;
		if (mSoundPoolMap != null) {
			mSoundPoolMap.clear();
        }
		mSoundPoolMap = null;

		if (mPlaySoundLoadedMap != null) {
			mPlaySoundLoadedMap.clear();
        }
		mPlaySoundLoadedMap = null;
	}

	public boolean isMuted() {
		return mMuted;
	}

	public void setMuted(boolean mMuted) {
		this.mMuted = mMuted;
		if (mMuted)
			 stopAllStreams();
	}

	private void stopAllStreams()
	{
		if (mSoundPool != null && mSoundPoolMap != null)
		{
			// SoundPool.stop takes the stream ids that play returned, not the loaded sound ids.
			for(Integer streamID : mStreamIds)
			{
				Utils.DLog.i(TAG, "Stopping streamID " + streamID);
				mSoundPool.stop(streamID);
			}
		}
	}

	/**
	 * Unused load callback.
	 * All functionality is in customOnLoadComplete() which is called for all SDKs.
	 */
	public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
	}

	@Override
	public void customOnLoadComplete(SoundPool soundPool, int sampleId, int status) {
		// The pool reports its own sample id; a waiting play is kept under the app's index.
		if (mSoundPoolMap != null)
			for (Map.Entry<Integer, Integer> e : mSoundPoolMap.entrySet())
				if (e.getValue() == sampleId) { sampleId = e.getKey(); break; }
		if (mPlaySoundLoadedMap != null && mPlaySoundLoadedMap.containsKey(sampleId)){
			Utils.DLog.i(TAG, "We waited for a sound to be loaded," +
					" which it now is so play it. ID: " + sampleId);
			playSound(sampleId, mPlaySoundLoadedMap.get(sampleId));
			mPlaySoundLoadedMap.remove(sampleId);
		}
	}
}

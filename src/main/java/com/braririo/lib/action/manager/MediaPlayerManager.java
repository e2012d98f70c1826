package com.braririo.lib.action.manager;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.webkit.URLUtil;

import com.braririo.utils.Debug;

import java.io.IOException;
import java.util.HashSet;

/**
 * MediaPlayer
 */

public class MediaPlayerManager implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {
    private static final String TAG = "MediaPlayerManager";

    private volatile static MediaPlayerManager sInstance = null;

    private MediaPlayer mMediaPlayer;
    private Context mContext;
    private volatile boolean mIsInit = false;
    private volatile boolean mIsPrepared = false;
    private volatile boolean mIsPause = false;
    private HiddenLevel mHiddenLevel = HiddenLevel.NONE;
    private float mDefaultVolume = 1f;
    private HashSet<OnPlayerUpdateListener> mListenerSet = new HashSet<>();

    public enum HiddenLevel{
        NONE,
        WEAK,
        MEDIUM,
        STRONG
    }

    public interface OnPlayerUpdateListener{
        void onComplete();
        void onError(int what, int extra);
    }

    /**
     * Lazily created with double-checked locking on the class; release() clears sInstance, so the
     * next call returns a fresh manager that needs init() again.
     */
    public static MediaPlayerManager getInstance(){
        if(sInstance == null){
            synchronized (MediaPlayerManager.class){
                if(sInstance == null)
                    sInstance = new MediaPlayerManager();
            }
        }
        return sInstance;
    }
    private MediaPlayerManager(){}

    /**
     * Initialize an internal MediaPlayer
     * @param context a context for initializer
     * @return MediaPlayerManager
     */
    public MediaPlayerManager init(Context context){
        // Only the first call after creation or release() builds the player; later contexts are
        // ignored.
        if(!mIsInit) {
            mContext = context;
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.setOnPreparedListener(this);
            mIsInit = true;
        }
        return this;
    }

    /**
     * Check initialization state of MediaPlayer
     * @return True if is initiated; false otherwise
     */
    public boolean isInit(){
        return mIsInit;
    }

    /**
     * Release an internal MediaPlayer
     */
    public void release(){
        synchronized (MediaPlayerManager.class){
            mIsInit = false;
            if(mMediaPlayer != null)
                mMediaPlayer.release();
            mMediaPlayer = null;
            sInstance = null;
            mContext = null;
        }
    }

    /**
     * Register a listener for updating player states
     * @param listen callback implemented by developers
     * @return success of registration
     */
    public boolean registerListener(OnPlayerUpdateListener listen){
        // A HashSet, so registering the same listener twice returns false and it is still called
        // once.
        synchronized (mListenerSet){
            return mListenerSet.add(listen);
        }
    }

    /**
     * Unregister a registered listener
     * @param listen callback implemented by developers
     * @return success of un-registration
     */
    public boolean unregisterListener(OnPlayerUpdateListener listen){
        synchronized (mListenerSet){
            return mListenerSet.remove(listen);
        }
    }

    /**
     * Get the internal mediaplayer
     * @return MediaPlayer used internally
     */
    public MediaPlayer getMediaPlayer(){
        return mMediaPlayer;
    }

    /**
     * Set volume to lv, while range is between 0 and 1
     * @param lv base volume level
     */
    public void setDefaultVolume(float lv){
        mDefaultVolume = lv;
        // Reapplies the stored level, so a ducked player stays ducked; e.g. WEAK with 0.8 sets
        // 0.6.
        setHiddenLevel(mHiddenLevel);
    }

    /**
     * Play an internet resource
     * @param urlStr address of the source
     * @return true if player goes to work
     */
    public boolean playUrl(String urlStr){
        return playUrl(urlStr, false);
    }

    /**
     * Play local files
     * @param filepath full path of the source
     * @return true if player goes to work
     */
    public boolean playFile(String filepath){
        return playFile(filepath, false);
    }

    /**
     * Play an Android resource
     * @param uri Uri used internally
     * @return true if player goes to work
     */
    public boolean playUri(Uri uri){
        return playUri(uri, false);
    }

    /**
     * Play an Android resource
     * @param resId Resource id of Android system
     * @return true if player goes to work
     */
    public boolean playRes(int resId){
        return playRes(resId, false);
    }

    /**
     * Play an internet resource
     * @param urlStr an address of the source
     * @param loop whether to loop the source
     * @return true if player goes to work
     */
    public boolean playUrl(String urlStr, boolean loop){
        Debug.logD(TAG, "playUrl.url = " + urlStr);
        // If a prepared source is paused, any play call just resumes it and ignores the new source
        // and loop flag.
        if(mIsPrepared && mIsPause) {
            Debug.logD(TAG, "playUrl.start()");
            mMediaPlayer.start();
            mIsPause = false;
        }else{
            Debug.logD(TAG, "playUrl.re-parpare");
            mMediaPlayer.reset();

            try {
                // An invalid URL returns false after reset(), so the previous source is already
                // dropped.
                if(URLUtil.isValidUrl(urlStr))
                    mMediaPlayer.setDataSource(urlStr);
                else{
                    return false;
                }
            } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
                e.printStackTrace();
                return false;
            }

            mMediaPlayer.setLooping(loop);
            mMediaPlayer.prepareAsync();
        }
        return true;
    }

    /**
     * Play local files
     * @param filepath full path of the source
     * @param loop whether to loop the source
     * @return true if player goes to work
     */
    public boolean playFile(String filepath, boolean loop){
        Debug.logD(TAG, "playFile = " + filepath);
        if(mIsPrepared && mIsPause) {
            Debug.logD(TAG, "playFile.start()");
            mMediaPlayer.start();
            mIsPause = false;
        }
        else{
            Debug.logD(TAG, "playFile.re-parpare");
            mMediaPlayer.reset();

            try {
                mMediaPlayer.setDataSource(filepath);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            mMediaPlayer.setLooping(loop);
            mMediaPlayer.prepareAsync();
        }
        return true;
    }

    /**
     * Play an Android resource
     * @param uri Uri used internally
     * @param loop whether to loop the source
     * @return true if player goes to work
     */
    public boolean playUri(Uri uri , boolean loop){
        Debug.logD(TAG, "playUri.uri = " + uri);
        if(mIsPrepared && mIsPause) {
            Debug.logD(TAG, "playUrl.start()");
            mMediaPlayer.start();
            mIsPause = false;
        }else{
            Debug.logD(TAG, "playUri.re-prepare");
            mMediaPlayer.reset();

            try {
                mMediaPlayer.setDataSource(mContext,uri);
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
                e.printStackTrace();
                return false;
            }

            mMediaPlayer.setLooping(loop);
            mMediaPlayer.prepareAsync();
            // The replacement listener hands on to this manager's onPrepared, so the seekTo and
            // mIsPrepared stay as for the other play calls, which keep using it.
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    MediaPlayerManager.this.onPrepared(mediaPlayer);
                }
            });
        }
        return true;
    }

    /**
     * Play an Android resource
     * @param resId Resource id of Android system
     * @param loop whether to loop the source
     * @return true if player goes to work
     */
    public boolean playRes(int resId, boolean loop){
        Debug.logD(TAG, "playRes.resId = " + resId);
        if(mIsPrepared && mIsPause) {
            Debug.logD(TAG, "playRes.start()");
            mMediaPlayer.start();
            mIsPause = false;
        }else{
            Debug.logD(TAG, "playRes.re-parpare");
            mMediaPlayer.reset();

            try {
                AssetFileDescriptor afd = mContext.getResources().openRawResourceFd(resId);
                if(afd != null) {
                    mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    // Closed as soon as setDataSource returns; the descriptor is not used again
                    // here.
                    afd.close();
                }
                else{
                    return false;
                }
            } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
                e.printStackTrace();
                return false;
            }

            mMediaPlayer.setLooping(loop);
            mMediaPlayer.prepareAsync();
        }
        return true;
    }

    /**
     * Pause current source
     */
    public void pause(){
        Debug.logD(TAG, "pause.isPlaying() = " + mMediaPlayer.isPlaying());
        // mIsPause is set only when something was playing, so pausing an idle player keeps the
        // resume path off.
        if(mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mIsPause = true;
        }
    }

    /**
     * Resume current source
     */
    public void resume(){
        Debug.logD(TAG, "resume.isPlaying() = " + mMediaPlayer.isPlaying());
        mMediaPlayer.start();
        mIsPause = false;
    }

    /**
     * Stop current source
     */
    public void stop(){
        Debug.logD(TAG, "stop.isPlaying() = " + mMediaPlayer.isPlaying());
        if(mMediaPlayer.isPlaying())
            mMediaPlayer.stop();
        // Clearing both flags makes the next play call reset and prepare again.
        mIsPrepared = false;
        mIsPause = false;
    }

    /**
     * Set a hidden level of the volume
     * @param level may be NONE, WEAK, MEDIUM or STRONG
     */
    public void setHiddenLevel(HiddenLevel level) {
        // Volume is the default times a level factor: default 0.8 gives 0.8, 0.6, 0.4 and 0.2 for
        // NONE, WEAK, MEDIUM and STRONG. The level is stored so setDefaultVolume can reapply it.
        Debug.logD(TAG, "setHiddenLevel.level = " + level);
        mHiddenLevel = level;
        float lv = mDefaultVolume;
        switch (level) {
            case NONE:
                lv *= 1f;
                break;
            case WEAK:
                lv *= 0.75f;
                break;
            case MEDIUM:
                lv *= 0.5f;
                break;
            case STRONG:
                lv *= 0.25f;
                break;
            default:
                break;
        }
        // Needs init(); mMediaPlayer is null before it and after release().
        mMediaPlayer.setVolume(lv, lv);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Debug.logD(TAG, "onPrepared");
        // Starts from the beginning; mIsPrepared becomes true only here, which enables the
        // paused-resume path in the play methods.
        mMediaPlayer.seekTo(0);
        mMediaPlayer.start();
        mIsPrepared = true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Debug.logD(TAG, "onCompletion");
        mIsPrepared = false;
        // Listeners are copied under the lock and called outside it, so a listener may register or
        // unregister from its own callback.
        Object[] list = collectListener();
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                ((OnPlayerUpdateListener) list[i]).onComplete();
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Debug.logD(TAG, "onError: " + what + ", " + extra);
        mIsPrepared = false;
        mMediaPlayer.reset();
        Object[] list = collectListener();
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                ((OnPlayerUpdateListener) list[i]).onError(what, extra);
            }
        }
        // Returning false makes MediaPlayer also call onCompletion, so listeners can get
        // onComplete after onError.
        return false;
    }

    private Object[] collectListener(){
        synchronized (mListenerSet) {
            // Null when empty; callers check for it before iterating.
            return mListenerSet.size() > 0 ? mListenerSet.toArray() : null;
        }
    }
}

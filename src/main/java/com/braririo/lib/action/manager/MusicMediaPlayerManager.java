/*
 * Plays music through one shared MediaPlayer held by a process-wide singleton, and reports
 * completion and errors to registered listeners. init must run first, since every play, pause,
 * resume, stop and volume call uses the player it creates. A play call resets the player, sets the
 * new source and starts an asynchronous prepare; onPrepared then seeks to the start and begins
 * playback and marks the source prepared. A play call that finds the source prepared and paused
 * resumes it instead of loading its argument. The applied volume is the default volume times a
 * factor for the current hidden level.
 */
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

public class MusicMediaPlayerManager implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener{
    private static final String TAG = "MusicMediaPlayerManager";

    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed manager
     * to other threads.
     */
    private static volatile MusicMediaPlayerManager sInstance = null;

    private MediaPlayer mMusicMediaPlayer;
    private Context mContext;
    private volatile boolean mIsInit = false;
    /**
     * Set only in onPrepared; cleared by stop, onCompletion and onError, so it is true only after
     * a prepare has finished.
     */
    private volatile boolean mIsPrepared = false;
    /**
     * Set only by pause while the player is playing, and cleared by resume, stop and the resume
     * branch of the play methods.
     */
    private volatile boolean mIsPause = false;
    /**
     * Kept so that setDefaultVolume can reapply the current level to a new base volume.
     */
    private HiddenLevel mHiddenLevel = HiddenLevel.NONE;
    private float mDefaultVolume = 1f;
    /**
     * Guarded by its own lock; being a set, it holds a listener at most once, and registering the
     * same listener again makes add return false.
     */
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

    public static MusicMediaPlayerManager getInstance(){
        if(sInstance == null){
            synchronized (MusicMediaPlayerManager.class){
                // The second check inside the lock stops two threads that both saw null from
                // creating two managers.
                if(sInstance == null)
                    sInstance = new MusicMediaPlayerManager();
            }
        }
        return sInstance;
    }
    private MusicMediaPlayerManager(){}

    /**
     * Initialize an internal MediaPlayer
     *
     * @param context a context for initialize
     * @return MusicMediaPlayerManager
     */
    public MusicMediaPlayerManager init(Context context){
        // Later calls are ignored until release runs, so the player and the context from the first
        // call are kept.
        if(!mIsInit) {
            mContext = context;
            mMusicMediaPlayer = new MediaPlayer();
            mMusicMediaPlayer.setOnCompletionListener(this);
            mMusicMediaPlayer.setOnErrorListener(this);
            mMusicMediaPlayer.setOnPreparedListener(this);
            mIsInit = true;
        }
        return this;
    }

    /**
     * Check initialization state of player
     *
     * @return boolean
     */
    public boolean isInit(){
        return mIsInit;
    }

    /**
     * release an internal MediaPlayer
     */
    public void release(){
        // The same class lock as getInstance. After release, getInstance builds a fresh manager
        // that needs init again, while references to this one are left with a null player.
        synchronized (MusicMediaPlayerManager.class){
            mIsInit = false;
            if(mMusicMediaPlayer != null)
                mMusicMediaPlayer.release();
            mMusicMediaPlayer = null;
            sInstance = null;
            mContext = null;
        }
    }

    /**
     * register a listener for updating player states
     */
    public boolean registerListener(OnPlayerUpdateListener listen){
        synchronized (mListenerSet){
            return mListenerSet.add(listen);
        }
    }

    /**
     * un-register a registered listener
     */
    public boolean unregisterListener(OnPlayerUpdateListener listen){
        synchronized (mListenerSet){
            return mListenerSet.remove(listen);
        }
    }

    /**
     * Get the internal MediaPlayer
     */
    public MediaPlayer getMusicMediaPlayer(){
        return mMusicMediaPlayer;
    }

    /**
     * Set volume lv 0-1
     */
    public void setDefaultVolume(float lv){
        // Applies at once; for example, a default of 0.8 under MEDIUM sets 0.4 on both channels.
        mDefaultVolume = lv;
        setHiddenLevel(mHiddenLevel);
    }

    /**
     * play internet resource
     */
    public boolean playUrl(String urlStr){
        return playUrl(urlStr, false);
    }

    /**
     * play local file
     */
    public boolean playFile(String filepath){
        return playFile(filepath, false);
    }

    /**
     * play
     */
    public boolean playUri(Uri uri){
        return playUri(uri, false);
    }

    /**
     * play resource
     */
    public boolean playRes(int resId){
        return playRes(resId, false);
    }

    /**
     * play internet resource
     */
    public boolean playUrl(String urlStr, boolean loop){
        Debug.logD(TAG, "playUrl.url = " + urlStr);
        // When a source is prepared and paused, urlStr and loop are ignored and the paused source
        // continues.
        if(mIsPrepared && mIsPause) {
            Debug.logD(TAG, "playUrl.start()");
            mMusicMediaPlayer.start();
            mIsPause = false;
        }else{
            Debug.logD(TAG, "playUrl.re-parpare");
            // reset puts the player back in the Idle state, the only state in which MediaPlayer
            // accepts setDataSource.
            mMusicMediaPlayer.reset();
            try {
                // A string that URLUtil does not accept returns false with the player left reset.
                if (URLUtil.isValidUrl(urlStr))
                    mMusicMediaPlayer.setDataSource(urlStr);
                else
                    return false;
            } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
                e.printStackTrace();
                return false;
            }

            mMusicMediaPlayer.setLooping(loop);
            // prepareAsync returns at once and playback starts later in onPrepared, so true means
            // loading began, not that sound is playing.
            mMusicMediaPlayer.prepareAsync();
        }
        return true;
    }

    /**
     * play local file
     */
    public boolean playFile(String filepath, boolean loop){
        Debug.logD(TAG, "playFile = " + filepath);
        // As in playUrl and playRes, only a paused source is resumed; otherwise the new path is
        // prepared.
        if(mIsPrepared && mIsPause) {
            Debug.logD(TAG, "playFile.start()");
            mMusicMediaPlayer.start();
            mIsPause = false;
        }
        else{

            Debug.logD(TAG, "playFile.re-parpare");
            mMusicMediaPlayer.reset();

            try {
                mMusicMediaPlayer.setDataSource(filepath);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            mMusicMediaPlayer.setLooping(loop);
            mMusicMediaPlayer.prepareAsync();
        }
        return true;
    }

    /**
     * play an Android resource by Uri
     */
    public boolean playUri(Uri uri , boolean loop){
        Debug.logD(TAG, "playUri.uri = " + uri);
        Debug.logD(TAG, "playUri.uri.IsPrepared = " + mIsPrepared);
        Debug.logD(TAG, "playUri.uri.IsPause = " + mIsPause);
        // Same test as playFile: only a paused source is resumed.
        if(mIsPrepared && mIsPause) {
            Debug.logD(TAG, "playUrl.start()");
            mMusicMediaPlayer.start();
            mIsPause = false;
        }else{
            Debug.logD(TAG, "playUri.re-prepare");
            mMusicMediaPlayer.reset();
            try {
                mMusicMediaPlayer.setDataSource(mContext,uri);
                mMusicMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // Inside the try, so a failed setDataSource also skips looping and prepareAsync,
                // and false is returned.
                mMusicMediaPlayer.setLooping(loop);
                // If prepareAsync throws, the catch below returns false, and the prepared listener
                // is not replaced.
                mMusicMediaPlayer.prepareAsync();
            } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
                e.printStackTrace();
                return false;
            }
            // The replacement listener hands on to this manager's onPrepared, so the seekTo and
            // mIsPrepared stay as for the other play calls, which keep using it.
            mMusicMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    MusicMediaPlayerManager.this.onPrepared(mediaPlayer);
                }
            });
        }
        return true;
    }

    /**
     * play in resource
     */
    public boolean playRes(int resId, boolean loop){
        Debug.logD(TAG, "playRes.resId = " + resId);
        if(mIsPrepared && mIsPause) {
            Debug.logD(TAG, "playRes.start()");
            mMusicMediaPlayer.start();
            mIsPause = false;
        }else{
            Debug.logD(TAG, "playRes.re-parpare");
            mMusicMediaPlayer.reset();

            try {
                // The offset and length restrict playback to this resource's bytes inside the
                // descriptor's file.
                AssetFileDescriptor afd = mContext.getResources().openRawResourceFd(resId);
                if(afd != null)
                    mMusicMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                else
                    return false;
            } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
                e.printStackTrace();
                return false;
            }

            mMusicMediaPlayer.setLooping(loop);
            mMusicMediaPlayer.prepareAsync();
        }
        return true;
    }

    /**
     * Pause current source
     */
    public void pause(){
        Debug.logD(TAG, "pause.isPlaying() = " + mMusicMediaPlayer.isPlaying());
        // pause only takes effect while playing, so mIsPause is true only when a playing source
        // was actually paused.
        if(mMusicMediaPlayer.isPlaying()) {
            mMusicMediaPlayer.pause();
            mIsPause = true;
        }
    }

    /**
     * Resume current source
     */
    public void resume(){
        Debug.logD(TAG, "resume.isPlaying() = " + mMusicMediaPlayer.isPlaying());
        // Starts the player without checking its state and clears mIsPause.
        mMusicMediaPlayer.start();
        mIsPause = false;
    }

    /**
     * Stop current source
     */
    public void stop(){
        Debug.logD(TAG, "stop.isPlaying() = " + mMusicMediaPlayer.isPlaying());
        if(mMusicMediaPlayer.isPlaying())
            mMusicMediaPlayer.stop();
        // Clearing mIsPrepared makes the next play call load its argument again instead of
        // resuming.
        mIsPrepared = false;
        mIsPause = false;
    }

    /**
     * Set a hidden level of the volume
     * @param level may be NONE, WEAK, MEDIUM or STRONG
     */
    public void setHiddenLevel(HiddenLevel level) {
        Debug.logD(TAG, "setHiddenLevel.level = " + level);
        mHiddenLevel = level;
        // For example, with a default of 1.0 the applied volume is 1.0 for NONE, 0.75 for WEAK,
        // 0.5 for MEDIUM and 0.1 for STRONG; with 0.8 and STRONG it is 0.08.
        float lv = mDefaultVolume;
        switch (level) {
            case NONE:
                lv *= 1f;
                mMusicMediaPlayer.setVolume(lv, lv);
                break;
            case WEAK:
                lv *= 0.75f;
                mMusicMediaPlayer.setVolume(lv, lv);
                break;
            case MEDIUM:
                lv *= 0.5f;
                mMusicMediaPlayer.setVolume(lv, lv);
                break;
            case STRONG:
                lv *= 0.1f;
                mMusicMediaPlayer.setVolume(lv, lv);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Debug.logD(TAG, "onPrepared");
        // Prepare runs asynchronously, so playback starts here; mIsPrepared becomes true only
        // after start.
        mp.seekTo(0);
        mp.start();
        mIsPrepared = true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Debug.logD(TAG, "onCompletion");
        // Clearing mIsPrepared makes the next play call load its argument again, even if mIsPause
        // is still true.
        mIsPrepared = false;
        // Listeners are called on a snapshot taken under the lock, so a listener may register or
        // unregister during its callback without altering the loop.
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
        // reset returns the failed player to Idle so that the next play call can set a new source.
        mMusicMediaPlayer.reset();
        Object[] list = collectListener();
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                ((OnPlayerUpdateListener) list[i]).onError(what, extra);
            }
        }
        // Returning false tells MediaPlayer that this listener did not handle the error.
        return false;
    }

    private Object[] collectListener(){
        synchronized (mListenerSet) {
            // Returns null when no listener is registered, and both callers then skip their loop.
            return mListenerSet.size() > 0 ? mListenerSet.toArray() : null;
        }
    }
}

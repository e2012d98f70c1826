/*
 * Plays a short raw-resource sound, R.raw.ring2 by default, through a MediaPlayer prepared ahead
 * of time, and can notify a Handler when it finishes. The constructors store the settings and call
 * updatePrefs, which builds the player when none exists. playBeepSoundAndVibrate starts the player
 * with the ringer briefly forced to normal. The mediaPlayer field is shared: completion releases
 * it, errors release and rebuild it, and close releases it.
 */
package taltezo.common.hybridframe.tools;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;

import tw.org.taitra.miceiti.R;

public class PlayMusicManager implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, Closeable {
    private static final String TAG = PlayMusicManager.class.getSimpleName();
    private static final float BEEP_VOLUME = 1.0f;
    private static final long VIBRATE_DURATION = 200L;

    private boolean playBeep, vibrate;
    private final Activity activity;
    private MediaPlayer mediaPlayer;

    /**
     * Volume level, kept in the range 0 to 5.
     */
    private int playSoundVolume = 5;
    private int mediaSourceId = R.raw.ring2;
    private Handler callbackHandler = null;

    /**
     * Clamps the volume to 0..5, so 9 becomes 5 and -2 becomes 0; a null volume or soundId keeps
     * the default. The player is prepared here, before any sound is requested.
     */
    public PlayMusicManager(Activity activity, Integer volume, Integer soundId){
        this.activity = activity;
        this.mediaPlayer = null;
        if (volume != null){
            if(volume < 0){
                volume = 0;
            }
            if(volume > 5){
                volume = 5;
            }
            playSoundVolume = volume;
        }
        if (soundId != null){
            mediaSourceId = soundId;
        }
        updatePrefs();
    }

    /**
     * Same as above, plus a handler that receives message 0 when playback completes.
     */
    public PlayMusicManager(Activity activity, Integer volume, Integer soundId, Handler callbackHandler){
        this.activity = activity;
        this.callbackHandler = callbackHandler;
        this.mediaPlayer = null;
        if (volume != null){
            if(volume < 0){
                volume = 0;
            }
            if(volume > 5){
                volume = 5;
            }
            playSoundVolume = volume;
        }
        if (soundId != null){
            mediaSourceId = soundId;
        }
        updatePrefs();
    }

    /**
     * The beep flag is fixed to on and vibration to off. A player is built only when none exists,
     * so calling this after completion restores a ready player.
     */
    public synchronized void updatePrefs() {
        PreferenceManager.getDefaultSharedPreferences(activity);
        boolean shouldPlayBeep = true;
        boolean shouldVibrate = false;

        if(shouldPlayBeep) {
            if(mediaPlayer == null){
                //活動控制活動的音量
                activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
                mediaPlayer = buildMediaPlayer(activity);
            }
        }
        playBeep = shouldPlayBeep;
        vibrate = shouldVibrate;
    }

    /**
     * Saves the ringer mode, switches to normal, unmutes the music stream, starts the player and
     * then restores the saved mode. onCompletion releases the player and sets it to null, so a
     * second call plays nothing until updatePrefs builds a new one.
     */
    public synchronized void playBeepSoundAndVibrate() {
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int currentMode = audioManager.getRingerMode();
        int myVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        int mediaVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

        audioManager.setStreamMute(AudioManager.STREAM_MUSIC,false);
        if(playBeep && mediaPlayer != null){
            mediaPlayer.start();
        }
        if(vibrate){
            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(VIBRATE_DURATION);
        }
        audioManager.setRingerMode(currentMode);
    }

    /**
     * Sets the raw resource's descriptor as the source, closes the descriptor, and prepares
     * synchronously. On IOException the player is released and null is returned, so playback is
     * then skipped.
     */
    private MediaPlayer buildMediaPlayer(Context activity) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        //單曲播放完畢
        mediaPlayer.setOnCompletionListener(this);
        //播放音頻發生錯誤
        mediaPlayer.setOnErrorListener(this);
        try{
            AssetFileDescriptor file = activity.getResources().openRawResourceFd(mediaSourceId);
            try{
                mediaPlayer.setDataSource(file.getFileDescriptor(),file.getStartOffset(),file.getLength());
            }finally {
                file.close();
            }

            mediaPlayer.setVolume(BEEP_VOLUME,BEEP_VOLUME);
            mediaPlayer.prepare();
            return mediaPlayer;
        }catch(IOException ioe){
            Log.w(TAG, ioe);
            mediaPlayer.release();
            return null;
        }
    }

    /**
     * Seeks to the start, releases the finished player and then posts message 0 to the handler, if
     * one was given.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.d(TAG, "onCompletion");
        //将文件指针移动到0，让媒体重新开始
        mp.seekTo(0);
        //释放播放文件
        mp.release();
        mediaPlayer = null;

        if(callbackHandler != null) {
            //播放完毕，发送通知
            callbackHandler.sendEmptyMessage(0);
        }
    }

    /**
     * If the media server died, the activity is finished; for any other error the player is
     * released and rebuilt. Returning true marks the error as handled, so onCompletion is not
     * called for it.
     */
    @Override
    public synchronized boolean onError(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED){
            activity.finish();
        }else {
            mp.release();
            mediaPlayer = null;
            updatePrefs();
        }
        return true;
    }

    /**
     * After close, playBeepSoundAndVibrate plays nothing until updatePrefs runs again.
     */
    @Override
    public synchronized void close() {
        if (mediaPlayer != null){
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}

/*
 * Plays the device's default sound of a given RingtoneManager type on one static, looping
 * MediaPlayer. If no player can be built from that default URI, it uses a bundled raw sound
 * instead. PlayRingTone first releases any earlier player through stopPlay, so the static field
 * holds only the newest player. stopPlay ends playback and clears the field, so it is safe to call
 * when nothing is playing.
 */
package taltezo.common.hybridframe.tools;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import tw.org.taitra.miceiti.R;

public class RingTools {

    /**
     * Shared by PlayRingTone and stopPlay; stopPlay sets it back to null.
     */
    public static MediaPlayer mMediaPlayer; // 声明一个MediaPlayer对象

    public static Uri getDefaultRingtoneUri(Context context, int type) {
        // type is a RingtoneManager constant such as TYPE_RINGTONE or TYPE_ALARM; the result is
        // null when the device has no default of that type.
        return RingtoneManager.getActualDefaultRingtoneUri(context,type);
    }

    public Ringtone getDefaultRingtone(Context context,int type){
        Uri uri= RingtoneManager.getActualDefaultRingtoneUri(context,type);
        return RingtoneManager.getRingtone(context,uri);
    }

    public static void PlayRingTone(final Context context, int type) { //传入当前的Context给MediaPlayer.create()来创建MediaPlayer对象
        // Also clears the field, so a failed create below leaves it null rather than pointing at
        // the old player.
        stopPlay(); // a ring still looping is let go first
        try {
            mMediaPlayer = MediaPlayer.create(context, RingTools.getDefaultRingtoneUri(context, type));//获取默认铃声的Uri
        } catch (Exception e) {
            e.printStackTrace();
        }
        // MediaPlayer.create returns null when it cannot prepare the URI (a null URI included),
        // and an exception above also leaves the field null; either way the bundled sound is used.
        if(mMediaPlayer==null){
            mMediaPlayer=MediaPlayer.create(context, R.raw.apple_ring);
        }

        mMediaPlayer.setLooping(true); //是否循环播放
        mMediaPlayer.start();

        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release(); //播放完成，它会结束；当不再需要播放该音频时，必须对MediaPlayer对象
                //调用release()方法，该方法会将与MediaPlayer对象关联的资源进行释放
            }
        });
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() { //设置一个Error监听器
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mMediaPlayer.release();
                return false;
            }
        });
    }

    public static void stopPlay() { //停止播放
        if (mMediaPlayer != null) {
            mMediaPlayer.release(); //释放MediaPlayer对象的资源
            mMediaPlayer = null;
        }
    }
}

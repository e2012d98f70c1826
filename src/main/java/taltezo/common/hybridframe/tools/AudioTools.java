/*
 * Holds the AudioManager and one stream type, STREAM_MUSIC until setAudioType changes it.
 * setVolume100 acts on whichever type was set last.
 */
package taltezo.common.hybridframe.tools;

import android.content.Context;
import android.media.AudioManager;

/**
 * 調整一種音訊串流 (AudioManager.STREAM_*) 的音量。
 */
public class AudioTools {

    private final AudioManager audioManager;
    private int audioType = AudioManager.STREAM_MUSIC;

    public AudioTools(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void setAudioType(int audioType) {
        this.audioType = audioType;
    }

    /**
     * 音量設為最大音量的百分比 (0 到 100)。
     */
    public void setVolume100(int percent) {
        int max = audioManager.getStreamMaxVolume(audioType);
        // Percent is clamped to 0..100 and integer division rounds down, so with a maximum of 15,
        // 50 percent gives 7. Flags 0 means no volume UI and no sound.
        audioManager.setStreamVolume(audioType, max * Math.max(0, Math.min(100, percent)) / 100, 0);
    }
}

/*
 * Stand-in for the AAC decoder library's MultiPlayer (not served): hands the stream on to
 * android.media.MediaPlayer and tells the PlayerCallback when it starts, stops or fails.
 */
package com.spoledge.aacdecoder;

import android.media.MediaPlayer;

public class MultiPlayer {

    private final PlayerCallback callback;
    private MediaPlayer mediaPlayer;

    /**
     * Both buffer capacities are ignored; unlike the library, this stub never calls playerMetadata
     * or playerPCMFeedBuffer, and playerStopped always gets 100.
     */
    public MultiPlayer(PlayerCallback callback, int audioBufferCapacityMs, int decodeBufferCapacityMs) {
        this.callback = callback;
    }

    public void playAsync(String url) {
        stop();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(mp -> {
            mp.start();
            callback.playerStarted();
        });
        mediaPlayer.setOnCompletionListener(mp -> callback.playerStopped(100));
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            callback.playerException(new IllegalStateException("MediaPlayer error " + what + "/" + extra));
            return true;
        });
        try {
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            callback.playerException(e);
        }
    }

    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            callback.playerStopped(100);
        }
    }
}

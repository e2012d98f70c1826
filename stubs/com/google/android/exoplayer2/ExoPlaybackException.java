/*
 * Stand-in for the ExoPlayer 2.0 API that streamradio/ForegroundService calls (that ExoPlayer is not
 * served in a form that runs here): a playback failure, with MediaPlayer's error codes.
 */
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {

    public ExoPlaybackException(String message) {
        super(message);
    }
}

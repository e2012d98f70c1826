/*
 * Stand-in for the ExoPlayer 2.0 API that streamradio/ForegroundService calls (that ExoPlayer is not
 * served in a form that runs here): buffering is left to android.media.MediaPlayer.
 */
package com.google.android.exoplayer2;

public final class DefaultLoadControl {
}

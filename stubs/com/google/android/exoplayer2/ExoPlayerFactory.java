/*
 * Stand-in for the ExoPlayer 2.0 API that streamradio/ForegroundService calls (that ExoPlayer is not
 * served in a form that runs here).
 */
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

public final class ExoPlayerFactory {

    public static SimpleExoPlayer newSimpleInstance(Context context, DefaultTrackSelector trackSelector,
                                                    DefaultLoadControl loadControl, String licenseKey) {
        return new SimpleExoPlayer(context);
    }
}

/*
 * Stand-in for the ExoPlayer 2.0 API that streamradio/ForegroundService calls (that ExoPlayer is not
 * served in a form that runs here): hands the stream on to
 * android.media.MediaPlayer and reports its states (buffering, ready, ended, idle) and errors to the
 * listeners on the main looper.
 */
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.ExtractorMediaSource;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays through android.media.MediaPlayer rather than ExoPlayer's own extractors and renderers,
 * and every state change reaches the listeners as a post to the main looper.
 */
public class SimpleExoPlayer implements ExoPlayer {

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();
    private MediaPlayer mediaPlayer;
    private boolean playWhenReady;

    SimpleExoPlayer(Context context) {
        this.context = context;
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void prepare(ExtractorMediaSource mediaSource) {
        stop();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        mediaPlayer.setOnPreparedListener(mp -> {
            if (playWhenReady) {
                mp.start();
            }
            report(STATE_READY);
        });
        mediaPlayer.setOnCompletionListener(mp -> report(STATE_ENDED));
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            for (EventListener l : listeners) {
                l.onPlayerError(new ExoPlaybackException("MediaPlayer error " + what + "/" + extra));
            }
            report(STATE_IDLE);
            return true;
        });
        try {
            mediaPlayer.setDataSource(context, mediaSource.getUri());
            report(STATE_BUFFERING);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            for (EventListener l : listeners) {
                l.onPlayerError(new ExoPlaybackException(e.toString()));
            }
        }
    }

    /**
     * Only stores the flag that the prepared listener reads; unlike ExoPlayer, where this also
     * starts or pauses a ready player, changing it after preparing has no effect here.
     */
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public void stop() {
        if (mediaPlayer != null) {
            MediaPlayer old = mediaPlayer;
            mediaPlayer = null;
            try {
                old.stop();
            } catch (IllegalStateException e) {
                // not prepared yet
            }
            old.release();
            report(STATE_IDLE);
        }
    }

    /** Stops and lets go of the player; its listeners hear nothing more. */
    public void release() {
        stop();
        listeners.clear();
    }

    private void report(int state) {
        handler.post(() -> {
            for (EventListener l : listeners) {
                l.onLoadingChanged(state == STATE_BUFFERING);
                l.onPlayerStateChanged(playWhenReady, state);
            }
        });
    }
}

/*
 * Wraps one MediaPlayer for a single sound file and reports each state change to a web page. A
 * manager fills in the id, file path, callback name, page view, repeat flag and volume through the
 * setters, then drives playback through the control methods. Each control method and each player
 * listener builds a ReturnResult holding the id and a status string, turns it into JSON and hands
 * it to callbackToHtml. Whenever the player is released the field is set to null, and playWithPath
 * creates a new instance.
 */
package taltezo.common.hybridframe.tools;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import taltezo.common.hybridframe.data.ReturnResult;
import taltezo.common.hybridframe.view.WebviewView;

public class MediaController {
    private String TAG = getClass().getName();

    public MediaPlayer player = null;
    private String mediaPath;
    private String callback;
    private String id;
    private float default_volume;

    private boolean autoplay;
    private boolean repeate;
    private Context ctx;
    private AudioManager mAudioManager;
    private WebviewView wvv;

    /**
     * A failed audio service lookup only leaves mAudioManager null and does not stop construction.
     * A player is created at once so that volume can be set before any path is played.
     */
    MediaController(Context ctx){
        this.ctx = ctx;
        try {
            mAudioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        player = new MediaPlayer();
    }

    /**
     * Starts playback of mediaPath asynchronously. The player is reset, given the path and its
     * listeners, and prepared in the background; only onPrepared actually starts it and reports
     * playing. Any exception during setup is logged and swallowed, so the page then receives no
     * status.
     */
    public void playWithPath() {
        try {
            // The player is null after stop or after a non-repeating completion, so a later play
            // call needs a new instance.
            if (player == null) {
                player = new MediaPlayer();
            }
            // A second play call during playback is ignored rather than restarting the sound.
            if (player.isPlaying()) {
                return;
            }
            if (mediaPath !=null) {
                Log.d(TAG, "mediaPath:" + mediaPath);
                // reset returns the player to idle so setDataSource can be called on a reused
                // instance. As a result, play after pause starts the file again from the beginning
                // rather than continuing.
                player.reset();
                player.setDataSource(mediaPath);
                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {

                        Log.d(TAG, id + " Prepared!!!!");
                        player.start();
                        ReturnResult rr = new ReturnResult();
                        rr.setMd5(id);
                        rr.setStatus(MediaCtrManager.STATUS_PLAYING);
                        String result = GsonTools.toJson(rr, ReturnResult.class);
                        callbackToHtml(result);
                    }
                });
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {

                        Log.d(TAG, id + " Completion!!!!");
                        // In repeat mode the finished player is started again from the beginning
                        // and reports playing once per loop. Otherwise it is released and the page
                        // is told stopped.
                        if (repeate) {
                            player.start();
                            ReturnResult rr = new ReturnResult();
                            rr.setMd5(id);
                            rr.setStatus(MediaCtrManager.STATUS_PLAYING);
                            String result = GsonTools.toJson(rr, ReturnResult.class);
                            callbackToHtml(result);
                        } else {
                            player.release();
                            player = null;
                            ReturnResult rr = new ReturnResult();
                            rr.setMd5(id);
                            rr.setStatus(MediaCtrManager.STATUS_STOPPED);
                            String result = GsonTools.toJson(rr, ReturnResult.class);
                            callbackToHtml(result);
                        }
                    }
                });
                player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        Log.d(TAG, id + " Error!!!!");
                        ReturnResult rr = new ReturnResult();
                        rr.setMd5(id);
                        rr.setStatus(MediaCtrManager.STATUS_ERROR);
                        String result = GsonTools.toJson(rr, ReturnResult.class);
                        callbackToHtml(result);
                        // A repeating player is not restarted in the error state: it is released
                        // here and the completion listener is skipped. Otherwise returning false
                        // makes MediaPlayer also call the completion listener, which reports
                        // stopped.
                        if (repeate) {
                            player.release();
                            player = null;
                            return true;
                        }
                        return false;
                    }
                });
                // prepareAsync returns at once. Playing is reported later from onPrepared, or
                // error from the error listener if preparation fails.
                player.prepareAsync();
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Stopping releases the player, so the next playWithPath prepares the file again from the
     * start.
     */
    public void stop(){
        if (player!=null){
            player.stop();
            player.release();
            player = null;

            ReturnResult rr = new ReturnResult();
            rr.setMd5(id);
            rr.setStatus(MediaCtrManager.STATUS_STOPPED);
            String result = GsonTools.toJson(rr, ReturnResult.class);
            callbackToHtml(result);
        }
    }

    /**
     * The prepared player is kept, so resume can continue from the same position; no state check
     * is made before the call.
     */
    public void pause(){
        if (player!=null){
            player.pause();

            ReturnResult rr = new ReturnResult();
            rr.setMd5(id);
            rr.setStatus(MediaCtrManager.STATUS_PAUSED);
            String result = GsonTools.toJson(rr, ReturnResult.class);
            callbackToHtml(result);
        }
    }
    public void resume(){
        if (player!=null){
            player.start();

            ReturnResult rr = new ReturnResult();
            rr.setMd5(id);
            rr.setStatus(MediaCtrManager.STATUS_PLAYING);
            String result = GsonTools.toJson(rr, ReturnResult.class);
            callbackToHtml(result);
        }
    }
    /**
     * Both channels are set to 0 and default_volume is left untouched, so unmute can return to it.
     */
    public void mute(){
        if (player!=null){
            player.setVolume((float)0,(float)0);

            ReturnResult rr = new ReturnResult();
            rr.setMd5(id);
            rr.setStatus(MediaCtrManager.STATUS_MUTED);
            String result = GsonTools.toJson(rr, ReturnResult.class);
            callbackToHtml(result);
        }
    }
    /**
     * Restores default_volume. That value stays 0.0 unless setDefault_volume was called, in which
     * case unmute leaves the sound silent.
     */
    public void unmute(){
        if (player!=null){
            player.setVolume(default_volume,default_volume);

            ReturnResult rr = new ReturnResult();
            rr.setMd5(id);
            rr.setStatus(MediaCtrManager.STATUS_UNMUTED);
            String result = GsonTools.toJson(rr, ReturnResult.class);
            callbackToHtml(result);
        }
    }
    /**
     * Applies the volume to both channels but leaves default_volume unchanged, so a later unmute
     * returns to the value given at setup.
     */
    public void setVolume(float volume){
        if (player!=null){
            player.setVolume(volume,volume);

            ReturnResult rr = new ReturnResult();
            rr.setMd5(id);
            rr.setStatus(MediaCtrManager.STATUS_VOLUME_CHANGED);
            String result = GsonTools.toJson(rr, ReturnResult.class);
            callbackToHtml(result);
        }
    }


    /**
     * Without a view or a callback name the result is dropped silently.
     */
    public void callbackToHtml(String result) {
        if (this.wvv != null && callback !=null) {
            this.wvv.callBackToHTMLByString(callback, result);
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isRepeate() {
        return repeate;
    }

    public void setRepeate(boolean repeate) {
        this.repeate = repeate;
    }

    public boolean isAutoplay() {
        return autoplay;
    }

    public void setAutoplay(boolean autoplay) {
        this.autoplay = autoplay;
    }

    public String getCallback() {
        return callback;
    }

    public void setCallback(String callback) {
        this.callback = callback;
    }

    public float getDefault_volume() {
        return default_volume;
    }

    public void setDefault_volume(float default_volume) {
        this.default_volume = default_volume;
    }

    public String getMediaPath() {
        return mediaPath;
    }

    public void setMediaPath(String mediaPath) {
        this.mediaPath = mediaPath;
    }

    public WebviewView getWvv() {
        return wvv;
    }

    public void setWvv(WebviewView wvv) {
        this.wvv = wvv;
    }
}

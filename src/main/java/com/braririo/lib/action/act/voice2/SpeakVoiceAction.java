/*
 * Speaks one sentence through the voice SDK as an action, lowering the media player's volume while
 * it talks. The sentence is either a fixed string or one picked at random from a set; whichever
 * setter ran last decides, because each setter clears the other field. start registers
 * mSpeakCallBack and begins speaking; completion, engine error or cancel reach this action's
 * onComplete or onError. Those two, together with stop, detach the callback and set the media
 * player's hidden level back to NONE.
 */
package com.braririo.lib.action.act.voice2;

import android.os.Bundle;
import android.os.Handler;

import com.braririo.lib.action.act.Action;
import com.braririo.lib.action.manager.MediaPlayerManager;
import com.braririo.lib.action.manager.VoiceSDKManager;
import com.braririo.lib.voice.interfaces.VoiceEnum;
import com.braririo.service.voice.sdk.callback.VoiceSpeakCallBack;
import com.braririo.utils.Debug;

/**
 * Action: voice engine speaks a sentence
 */

public class SpeakVoiceAction extends Action {
    private static final String TAG = "SpeakVoiceAction";

    /**
     * After either setter runs, only one of these two fields is non-null (unless null was passed
     * in), and start checks mSpeakString first.
     */
    private String mSpeakString = null;
    private String[] mRandomSpeakStrings = null;

    /**
     * Only onError, onCompleted and onCancel end the action; the other events are only logged.
     */
    private VoiceSpeakCallBack mSpeakCallBack = new VoiceSpeakCallBack() {
        @Override
        public void onStateChanged(String s, VoiceEnum.SpeakState speakState) {
            Debug.logD(TAG, "onStateChanged: " + s + ", " + speakState);
        }

        @Override
        public void onResult(String s, VoiceEnum.SpeakType speakType, String s1) {
            Debug.logD(TAG, "onResult: " + s + ", " + speakType + ", " + s1);
        }

        @Override
        public void onError(String s, String s1) {
            Debug.logD(TAG, "onError: " + s + ", " + s1);
            // The qualifier is required because the anonymous class declares its own onError,
            // which hides every outer method of that name whatever its parameters.
            SpeakVoiceAction.this.onError(null);
        }

        @Override
        public void onCompleted(String s) {
            Debug.logD(TAG, "onCompleted: " + s);
            onComplete(null);
        }

        @Override
        public void onEvent(String s, String s1, String s2) {
            Debug.logD(TAG, "onEvent " + s + ", " + s1 + ", " + s2);
        }

        @Override
        public void onCancel() {
            Debug.logD(TAG, "onCancel");
            SpeakVoiceAction.this.onError(null);
        }
    };

    /**
     * A single argument binds to this constructor, not the varargs one, because Java tries
     * non-varargs overloads first.
     */
    public SpeakVoiceAction(String mSpeakString) {
        this.setString(mSpeakString);
    }

    public SpeakVoiceAction(String... mRandomSpeakString) {
        this.setStrings(mRandomSpeakString);
    }

    /**
     * Set speaking sentence
     * @param str a string represents a sentence
     * @return SpeakVoiceAction
     */
    public SpeakVoiceAction setString(String str){
        this.mSpeakString = str;
        this.mRandomSpeakStrings = null;
        return this;
    }

    /**
     * Set speaking sentences (randomly pick one to speak during start)
     * @param strs choices of sentences
     * @return SpeakVoiceAction
     */
    public SpeakVoiceAction setStrings(String... strs){
        this.mSpeakString = null;
        this.mRandomSpeakStrings = strs;
        return this;
    }

    @Override
    public boolean start(Handler actionHandle, Bundle extra) {
        if(!super.start(actionHandle, extra))
            return false;

        // The callback is registered before startSpeak so an early completion or error is not
        // missed.
        VoiceSDKManager.getInstance().addSpeakCallBack(mSpeakCallBack);

        String speakText = null;
        if(mSpeakString != null) {
            speakText = mSpeakString;
        } else if(mRandomSpeakStrings != null && mRandomSpeakStrings.length > 0) {
            // Math.random() is in [0, 1), so the index is truncated into 0..length-1; for example,
            // with 3 strings and 0.8, 2.4 becomes index 2.
            int rand = (int) (Math.random() * mRandomSpeakStrings.length);
            speakText = mRandomSpeakStrings[rand];
        }

        if(speakText != null){
            Debug.getInstance().showToast("speak: " + speakText);
            VoiceSDKManager.getInstance().getVoiceSDK().startSpeak("com.braririo.lib.voice.sino.engine.SinoTtsEngine", speakText);
            // Lowers the media player to half volume while speaking; pause, stop and the end of
            // speaking set it back to NONE, and resume sets MEDIUM again.
            MediaPlayerManager.getInstance().setHiddenLevel(MediaPlayerManager.HiddenLevel.MEDIUM);
        }else{
            // Reached when no fixed string is set and the random array is null or empty.
            return false;
        }
        return true;
    }

    @Override
    public boolean stop() {
        if(!super.stop())
            return false;

        // The callback is detached before stopSpeak, so the action stops listening before the
        // engine is told to stop.
        VoiceSDKManager.getInstance().removeSpeakCallBack(mSpeakCallBack);
        MediaPlayerManager.getInstance().setHiddenLevel(MediaPlayerManager.HiddenLevel.NONE);
        VoiceSDKManager.getInstance().getVoiceSDK().stopSpeak(null);
        return true;
    }

    @Override
    public boolean pause() {
        if(!super.pause())
            return false;

        MediaPlayerManager.getInstance().setHiddenLevel(MediaPlayerManager.HiddenLevel.NONE);
        VoiceSDKManager.getInstance().getVoiceSDK().pauseSpeak(null);
        return true;
    }

    @Override
    public boolean resume() {
        if(!super.resume())
            return false;

        MediaPlayerManager.getInstance().setHiddenLevel(MediaPlayerManager.HiddenLevel.MEDIUM);
        VoiceSDKManager.getInstance().getVoiceSDK().resumeSpeak(null);
        return true;
    }

    @Override
    protected void onComplete(Bundle result) {
        // Restores full media volume before the base class reports completion, so every ending
        // path undoes the MEDIUM level set in start.
        VoiceSDKManager.getInstance().removeSpeakCallBack(mSpeakCallBack);
        MediaPlayerManager.getInstance().setHiddenLevel(MediaPlayerManager.HiddenLevel.NONE);
        super.onComplete(result);
    }

    @Override
    protected void onError(Bundle errorInfo) {
        VoiceSDKManager.getInstance().removeSpeakCallBack(mSpeakCallBack);
        MediaPlayerManager.getInstance().setHiddenLevel(MediaPlayerManager.HiddenLevel.NONE);
        super.onError(errorInfo);
    }
}

/*
 * Stand-in for part of the robot vendor's SDK (the robot and its SDK can't be had): one VoiceSDK for the app,
 * connected to the voice service once init is given a context, whose speak results go to every
 * speak callback added.
 */
package com.braririo.lib.action.manager;

import android.content.Context;

import com.braririo.lib.voice.interfaces.VoiceEnum;
import com.braririo.service.voice.sdk.VoiceSDK;
import com.braririo.service.voice.sdk.callback.VoiceConnectCallBack;
import com.braririo.service.voice.sdk.callback.VoiceSpeakCallBack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps one shared manager. init is synchronized and builds the VoiceSDK only on its first call,
 * from the application context, so getVoiceSDK gives null until then. The dispatcher forwards each
 * speak event to every added callback, and the copy-on-write list lets callbacks be added or
 * removed during a dispatch.
 */
public class VoiceSDKManager {

    private static final VoiceSDKManager instance = new VoiceSDKManager();

    private final List<VoiceSpeakCallBack> speakCallBacks = new CopyOnWriteArrayList<>();
    private VoiceSDK voiceSDK;

    public static VoiceSDKManager getInstance() {
        return instance;
    }

    public synchronized void init(Context context, VoiceConnectCallBack connectCallBack) {
        if (voiceSDK == null) {
            voiceSDK = new VoiceSDK(context.getApplicationContext());
            voiceSDK.setSpeakCallBack(dispatcher);
            voiceSDK.register(connectCallBack);
        }
    }

    public VoiceSDK getVoiceSDK() {
        return voiceSDK;
    }

    public void addSpeakCallBack(VoiceSpeakCallBack callBack) {
        speakCallBacks.add(callBack);
    }

    public void removeSpeakCallBack(VoiceSpeakCallBack callBack) {
        speakCallBacks.remove(callBack);
    }

    private final VoiceSpeakCallBack dispatcher = new VoiceSpeakCallBack() {
        @Override
        public void onStateChanged(String engine, VoiceEnum.SpeakState state) {
            for (VoiceSpeakCallBack c : speakCallBacks) c.onStateChanged(engine, state);
        }

        @Override
        public void onResult(String engine, VoiceEnum.SpeakType type, String result) {
            for (VoiceSpeakCallBack c : speakCallBacks) c.onResult(engine, type, result);
        }

        @Override
        public void onError(String engine, String error) {
            for (VoiceSpeakCallBack c : speakCallBacks) c.onError(engine, error);
        }

        @Override
        public void onCompleted(String engine) {
            for (VoiceSpeakCallBack c : speakCallBacks) c.onCompleted(engine);
        }

        @Override
        public void onEvent(String engine, String event, String value) {
            for (VoiceSpeakCallBack c : speakCallBacks) c.onEvent(engine, event, value);
        }

        @Override
        public void onCancel() {
            for (VoiceSpeakCallBack c : speakCallBacks) c.onCancel();
        }
    };
}

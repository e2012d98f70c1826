/*
 * Turns a generic callback (a numeric type, an event name and a string array) into calls on three
 * typed listeners. onCallback picks the listen, text or speak handler by type. Each handler
 * matches the name against six fixed event names, unpacks args by position and converts the state
 * or result-type string through VoiceConverter. The setters can replace a listener at any time,
 * and each event goes to whichever listener is set when it arrives.
 */
package com.braririo.service.voice.sdk;

import android.os.RemoteException;

import com.braririo.service.voice.common.IVoiceCallback;
import com.braririo.service.voice.common.VoiceConverter;
import com.braririo.service.voice.sdk.callback.VoiceListenCallBack;
import com.braririo.service.voice.sdk.callback.VoiceSpeakCallBack;
import com.braririo.service.voice.sdk.callback.VoiceTextCallBack;

/**
 * Extends the generated callback stub, but VoiceSDK calls onCallback on it directly instead of
 * registering it with the service.
 */
public class VoiceClientReceiver extends IVoiceCallback.Stub {
    private static final String TAG = "VoiceClientReceiver";

    /**
     * Each field stays null until its setter runs; while it is null, the matching handler drops
     * every event of that type.
     */
    private VoiceListenCallBack mListenCallBack = null;
    private VoiceTextCallBack mTextCallBack = null;
    private VoiceSpeakCallBack mSpeakCallBack = null;

    public void setListenCallBack(VoiceListenCallBack callback) {
        mListenCallBack = callback;
    }

    public void setTextCallBack(VoiceTextCallBack callback) {
        mTextCallBack = callback;
    }

    public void setSpeakCallBack(VoiceSpeakCallBack callback) {
        mSpeakCallBack = callback;
    }

    /**
     * Any type other than 1, 2 or 3 falls through the switch, and the event is dropped silently.
     */
    @Override
    public void onCallback(int callbackType, String interfaceName, String[] args) throws RemoteException {
        // 1 = listen, 2 = text, 3 = speak
        switch (callbackType) {
            case 3:
                handleSpeak(interfaceName, args);
                break;
            case 2:
                handleText(interfaceName, args);
                break;
            case 1:
                handleListen(interfaceName, args);
                break;
        }
    }

    /**
     * args is read by position with no length check. onResult and onEvent need three entries,
     * onStateChanged and onError need two, onCompleted needs one and onCancel needs none; fewer
     * throws ArrayIndexOutOfBoundsException. An unmatched name is ignored. For example,
     * ("onResult", [a, b, c]) becomes onResult(a, converted b, c).
     */
    private void handleListen(String interfaceName, String[] args) {
        if (mListenCallBack == null) return;

        if ("onStateChanged".equals(interfaceName))
            mListenCallBack.onStateChanged(args[0], VoiceConverter.stringToListenState(args[1]));
        else if ("onResult".equals(interfaceName))
            mListenCallBack.onResult(args[0], VoiceConverter.stringToListenType(args[1]), args[2]);
        else if ("onError".equals(interfaceName))
            mListenCallBack.onError(args[0], args[1]);
        else if ("onCompleted".equals(interfaceName))
            mListenCallBack.onCompleted(args[0]);
        else if ("onEvent".equals(interfaceName))
            mListenCallBack.onEvent(args[0], args[1], args[2]);
        else if ("onCancel".equals(interfaceName))
            mListenCallBack.onCancel();
    }


    /**
     * Same name table and argument layout as handleListen, but the state and result-type strings
     * go through the text converters.
     */
    private void handleText(String interfaceName, String[] args) {
        if (mTextCallBack == null) return;

        if ("onStateChanged".equals(interfaceName))
            mTextCallBack.onStateChanged(args[0], VoiceConverter.stringToTextState(args[1]));
        else if ("onResult".equals(interfaceName))
            mTextCallBack.onResult(args[0], VoiceConverter.stringToTextType(args[1]), args[2]);
        else if ("onError".equals(interfaceName))
            mTextCallBack.onError(args[0], args[1]);
        else if ("onCompleted".equals(interfaceName))
            mTextCallBack.onCompleted(args[0]);
        else if ("onEvent".equals(interfaceName))
            mTextCallBack.onEvent(args[0], args[1], args[2]);
        else if ("onCancel".equals(interfaceName))
            mTextCallBack.onCancel();
    }


    /**
     * Same layout again, using the speak converters.
     */
    private void handleSpeak(String interfaceName, String[] args) {
        if (mSpeakCallBack == null) return;

        if ("onStateChanged".equals(interfaceName))
            mSpeakCallBack.onStateChanged(args[0], VoiceConverter.stringToSpeakState(args[1]));
        else if ("onResult".equals(interfaceName))
            mSpeakCallBack.onResult(args[0], VoiceConverter.stringToSpeakType(args[1]), args[2]);
        else if ("onError".equals(interfaceName))
            mSpeakCallBack.onError(args[0], args[1]);
        else if ("onCompleted".equals(interfaceName))
            mSpeakCallBack.onCompleted(args[0]);
        else if ("onEvent".equals(interfaceName))
            mSpeakCallBack.onEvent(args[0], args[1], args[2]);
        else if ("onCancel".equals(interfaceName))
            mSpeakCallBack.onCancel();
    }

}

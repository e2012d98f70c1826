/*
 * Stand-in for part of the robot vendor's SDK (the robot and its SDK can't be had): what the voice service
 * reports about speaking.
 */
package com.braririo.service.voice.sdk.callback;

import com.braririo.lib.voice.interfaces.VoiceEnum;

public interface VoiceSpeakCallBack {

    void onStateChanged(String engine, VoiceEnum.SpeakState state);

    void onResult(String engine, VoiceEnum.SpeakType type, String result);

    void onError(String engine, String error);

    void onCompleted(String engine);

    void onEvent(String engine, String event, String value);

    void onCancel();
}

/*
 * Stand-in for part of the robot vendor's SDK (the robot and its SDK can't be had): what the voice service
 * reports about texting.
 */
package com.braririo.service.voice.sdk.callback;

import com.braririo.lib.voice.interfaces.VoiceEnum;

public interface VoiceTextCallBack {

    void onStateChanged(String engine, VoiceEnum.TextState state);

    void onResult(String engine, VoiceEnum.TextType type, String result);

    void onError(String engine, String error);

    void onCompleted(String engine);

    void onEvent(String engine, String event, String value);

    void onCancel();
}

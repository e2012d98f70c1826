/*
 * Stand-in for part of the robot vendor's SDK (the robot and its SDK can't be had): what the voice service
 * reports about listening.
 */
package com.braririo.service.voice.sdk.callback;

import com.braririo.lib.voice.interfaces.VoiceEnum;

public interface VoiceListenCallBack {

    void onStateChanged(String engine, VoiceEnum.ListenState state);

    void onResult(String engine, VoiceEnum.ListenType type, String result);

    void onError(String engine, String error);

    void onCompleted(String engine);

    void onEvent(String engine, String event, String value);

    void onCancel();
}

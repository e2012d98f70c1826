/*
 * Stand-in for part of the robot vendor's SDK (the robot and its SDK can't be had).
 */
package com.braririo.service.voice.sdk.callback;

public interface VoiceConnectCallBack {

    void onConnected();

    void onDisconnected();
}

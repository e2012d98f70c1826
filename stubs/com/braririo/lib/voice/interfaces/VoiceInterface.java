/*
 * Stand-in for part of the robot vendor's SDK (the robot and its SDK can't be had): what a client asks of
 * the voice service.
 */
package com.braririo.lib.voice.interfaces;

public interface VoiceInterface {

    boolean setParam(VoiceEnum.VoiceType type, String param, String key, String value);

    boolean addListenEngine(String engine, String params);

    boolean startListen(String engine, String param);

    boolean stopListen(String engine);

    boolean addTextEngine(String engine, String params);

    boolean startText(String engine, String param);

    boolean stopText(String engine);

    boolean addSpeakEngine(String engine, String params);

    boolean startSpeak(String engine, String param);

    boolean stopSpeak(String engine);

    boolean pauseSpeak(String engine);

    boolean resumeSpeak(String engine);
}

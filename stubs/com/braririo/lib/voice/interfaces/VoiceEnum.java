/*
 * Stand-in for part of the robot vendor's SDK (the robot and its SDK can't be had): the states and kinds
 * of the voice engines. VoiceType travels by ordinal.
 */
package com.braririo.lib.voice.interfaces;

public class VoiceEnum {

    public enum VoiceType { SETTING, LISTEN, TEXT, SPEAK }

    public enum ListenState { IDLE, LISTENING, PROCESSING, STOPPED }

    public enum ListenType { RECOGNIZE, WAKEUP, SPEECH2TEXT }

    public enum TextState { IDLE, PROCESSING, STOPPED }

    public enum TextType { UNDERSTAND, TRANSLATE }

    public enum SpeakState { IDLE, SPEAKING, PAUSED, STOPPED }

    public enum SpeakType { TTS, MEDIA }
}

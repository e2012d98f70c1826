/*
 * Stand-in for the robot SDK's VoiceEventListener (the robot and its SDK can't be had): what the robot's
 * voice engine reports, with its enums.
 */
package com.braririo.service.agent;

public interface VoiceEventListener {

    enum ResultType { JSON, STRING, LOCAL_COMMAND, CLOUD }

    enum ListenType { RECOGNIZE, WAKEUP, SPEECH2TEXT, MIX_UNDERSTAND }

    enum SpeechState { IDLE, LISTENING, PROCESSING, STOPPED }

    enum SpeakType { NORMAL, TTS }

    enum SpeakState { IDLE, SPEAKING, PAUSED, STOPPED }

    enum HotwordState { ENABLED, DISABLED }

    enum HotwordType { DEFAULT, CUSTOM }

    void onWakeup(boolean isError, String score, float direction);

    void onTTSComplete(boolean isError);

    void onSpeechRecognizeComplete(boolean isError, ResultType type, String json);

    void onSpeech2TextComplete(boolean isError, String json);

    void onSpeechState(ListenType type, SpeechState state);

    void onListenVolumeChanged(ListenType type, int volume);

    void onSpeakState(SpeakType type, SpeakState state);

    void onMixUnderstandComplete(boolean isError, ResultType type, String json);

    void onGrammarState(boolean isError, String info);

    void onHotwordChange(HotwordState state, HotwordType type, String hotword);
}

/*
 * Stand-in for part of the robot vendor's SDK (the robot and its SDK can't be had): the voice service
 * sends states and kinds by name; unknown names give null.
 */
package com.braririo.service.voice.common;

import com.braririo.lib.voice.interfaces.VoiceEnum;

public class VoiceConverter {

    public static VoiceEnum.ListenState stringToListenState(String name) {
        return convert(VoiceEnum.ListenState.class, name);
    }

    public static VoiceEnum.ListenType stringToListenType(String name) {
        return convert(VoiceEnum.ListenType.class, name);
    }

    public static VoiceEnum.TextState stringToTextState(String name) {
        return convert(VoiceEnum.TextState.class, name);
    }

    public static VoiceEnum.TextType stringToTextType(String name) {
        return convert(VoiceEnum.TextType.class, name);
    }

    public static VoiceEnum.SpeakState stringToSpeakState(String name) {
        return convert(VoiceEnum.SpeakState.class, name);
    }

    public static VoiceEnum.SpeakType stringToSpeakType(String name) {
        return convert(VoiceEnum.SpeakType.class, name);
    }

    private static <E extends Enum<E>> E convert(Class<E> type, String name) {
        try {
            return name == null ? null : Enum.valueOf(type, name.trim().toUpperCase(java.util.Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}

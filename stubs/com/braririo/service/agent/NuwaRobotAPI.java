/*
 * Stand-in for the robot SDK's NuwaRobotAPI (the robot is a device and can't be had). It acts as the
 * robot would tell its listeners, on the main looper: the service starts once the API exists; speech
 * is logged and then completes; listening reports the text the robot "heard" (setHeardText), which the
 * local grammar must contain; motions start and complete; LEDs, windows and sensors are recorded. A
 * run or a test plays the user's part with setHeardText, wakeUp, touch, touchEyes and pir.
 */
package com.braririo.service.agent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.braririo.service.IClientId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NuwaRobotAPI {

    private static final String TAG = "NuwaRobotAPI";
    /** How long a sentence takes to say, and a motion to play, in ms. */
    public static final long SPEAK_MS = 500;
    public static final long MOTION_MS = 1000;

    private static NuwaRobotAPI last;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<RobotEventListener> robotListeners = new ArrayList<>();
    private final List<VoiceEventListener> voiceListeners = new ArrayList<>();
    private boolean ready;
    private String heardText = "";
    private List<String> grammar = new ArrayList<>();

    // what the robot did, for runs and tests to read
    public final List<String> spoken = new ArrayList<>();
    public final Map<Integer, int[]> leds = new HashMap<>();
    public final Map<String, String> listenParameters = new HashMap<>();
    public boolean windowHidden;
    public boolean wakeUpListening;
    public int requestedSensors;
    public String motion;
    public boolean released;

    private Runnable pendingSpeech;
    private Runnable pendingListen;
    private Runnable pendingMotion;
    private boolean speechPaused;

    public NuwaRobotAPI(Context context, IClientId clientId) {
        Log.d(TAG, "client " + clientId);
        last = this;
        handler.post(() -> {
            ready = true;
            for (RobotEventListener l : new ArrayList<>(robotListeners)) {
                l.onWikiServiceStart();
            }
        });
    }

    /** The API the app created last. */
    public static NuwaRobotAPI last() {
        return last;
    }

    public void registerRobotEventListener(RobotEventListener listener) {
        robotListeners.add(listener);
    }

    public void registerVoiceEventListener(VoiceEventListener listener) {
        voiceListeners.add(listener);
    }

    public boolean isKiWiServiceReady() {
        return ready;
    }

    // ---- speaking

    public void startTTS(String text) {
        Log.i(TAG, "speaks: " + text);
        spoken.add(text);
        handler.removeCallbacks(pendingSpeech);
        speechPaused = false;
        pendingSpeech = () -> {
            pendingSpeech = null;
            for (VoiceEventListener l : new ArrayList<>(voiceListeners)) {
                l.onTTSComplete(false);
            }
        };
        handler.postDelayed(pendingSpeech, SPEAK_MS);
    }

    public void pauseTTS() {
        if (pendingSpeech != null && !speechPaused) {
            handler.removeCallbacks(pendingSpeech);
            speechPaused = true;
        }
    }

    public void resumeTTS() {
        if (pendingSpeech != null && speechPaused) {
            speechPaused = false;
            handler.postDelayed(pendingSpeech, SPEAK_MS);
        }
    }

    public void stopTTS() {
        handler.removeCallbacks(pendingSpeech);
        pendingSpeech = null;
        speechPaused = false;
    }

    // ---- listening

    public void startWakeUp(boolean enable) {
        wakeUpListening = enable;
    }

    public void stopListen() {
        handler.removeCallbacks(pendingListen);
        pendingListen = null;
    }

    public void setListenParameter(VoiceEventListener.ListenType type, String key, String value) {
        listenParameters.put(type + "." + key, value);
    }

    /** What the user says next. */
    public void setHeardText(String text) {
        heardText = text;
    }

    public void startSpeech2Text(boolean playPrompt) {
        listen(l -> l.onSpeech2TextComplete(heardText.isEmpty(), resultJson(heardText)));
    }

    /**
     * Compiles a BNF grammar: each "<slot>:word!id(n)|word!id(n);" line adds its words.
     */
    public void createCrammer(String grammarName, String body) {
        List<String> words = new ArrayList<>();
        Matcher m = Pattern.compile("([^:|;\\n]+)!id\\(\\d+\\)").matcher(body == null ? "" : body);
        while (m.find()) {
            words.add(m.group(1).trim());
        }
        grammar = words;
        final boolean error = words.isEmpty();
        handler.post(() -> {
            for (VoiceEventListener l : new ArrayList<>(voiceListeners)) {
                l.onGrammarState(error, error ? "empty grammar " + grammarName : grammarName);
            }
        });
    }

    /** The heard text is matched against the grammar when the result is reported. */
    public void startLocalCommand() {
        listen(l -> {
            boolean matched = grammar.contains(heardText);
            l.onSpeechRecognizeComplete(!matched, VoiceEventListener.ResultType.LOCAL_COMMAND,
                    matched ? resultJson(heardText) : "");
        });
    }

    /** Local grammar first, anything else as understood by the cloud; decided when the result is reported. */
    public void startMixUnderstand() {
        listen(l -> l.onMixUnderstandComplete(heardText.isEmpty(), grammar.contains(heardText)
                ? VoiceEventListener.ResultType.LOCAL_COMMAND : VoiceEventListener.ResultType.CLOUD,
                resultJson(heardText)));
    }

    private interface VoiceEvent {
        void send(VoiceEventListener listener);
    }

    private void listen(VoiceEvent event) {
        handler.removeCallbacks(pendingListen);
        pendingListen = () -> {
            pendingListen = null;
            for (VoiceEventListener l : new ArrayList<>(voiceListeners)) {
                event.send(l);
            }
        };
        handler.postDelayed(pendingListen, SPEAK_MS);
    }

    private static String resultJson(String text) {
        return "{\"result\":\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
    }

    // ---- motions

    public void motionPlay(String name, boolean fadeIn) {
        motion = name;
        robotEvent(l -> l.onStartOfMotionPlay(name));
        scheduleMotionEnd();
    }

    public void motionPause() {
        if (pendingMotion != null) {
            handler.removeCallbacks(pendingMotion);
            robotEvent(l -> l.onPauseOfMotionPlay(motion));
        }
    }

    public void motionResume() {
        if (pendingMotion != null) {
            robotEvent(l -> l.onStartOfMotionPlay(motion));
            handler.postDelayed(pendingMotion, MOTION_MS);
        }
    }

    public void motionStop(boolean fadeOut) {
        if (pendingMotion != null) {
            handler.removeCallbacks(pendingMotion);
            pendingMotion = null;
            robotEvent(l -> l.onStopOfMotionPlay(motion));
        }
    }

    public void motionReset() {
        motionStop(false);
        motion = null;
    }

    private void scheduleMotionEnd() {
        handler.removeCallbacks(pendingMotion);
        final String name = motion;
        pendingMotion = () -> {
            pendingMotion = null;
            for (RobotEventListener l : new ArrayList<>(robotListeners)) {
                l.onCompleteOfMotionPlay(name);
            }
        };
        handler.postDelayed(pendingMotion, MOTION_MS);
    }

    private interface RobotEvent {
        void send(RobotEventListener listener);
    }

    private void robotEvent(RobotEvent event) {
        handler.post(() -> {
            for (RobotEventListener l : new ArrayList<>(robotListeners)) {
                event.send(l);
            }
        });
    }

    // ---- body

    public void hideWindow(boolean hide) {
        windowHidden = hide;
    }

    public void enableLed(int id, int onOff) {
        int[] led = leds.containsKey(id) ? leds.get(id) : new int[5];
        led[0] = onOff;
        leds.put(id, led);
    }

    public void setLedColor(int id, int brightness, int r, int g, int b) {
        int[] led = leds.containsKey(id) ? leds.get(id) : new int[5];
        led[1] = brightness;
        led[2] = r;
        led[3] = g;
        led[4] = b;
        leds.put(id, led);
    }

    public void requestSensor(int sensors) {
        requestedSensors = sensors;
    }

    public void release() {
        stopTTS();
        stopListen();
        motionStop(false);
        ready = false;
        released = true;
    }

    // ---- the user's part

    public void wakeUp() {
        handler.post(() -> {
            if (wakeUpListening) {
                for (VoiceEventListener l : new ArrayList<>(voiceListeners)) {
                    l.onWakeup(false, "90", 0f);
                }
            }
        });
    }

    /** position 1 head, 2 belly, 3/4 right/left arm, 5/6 right/left face; type 0 press, 1 release, 2 long press. */
    public void touch(int position, int type) {
        robotEvent(l -> l.onTouchEvent(position, type));
    }

    /** eye 1 right, 2 left; type 0 press. */
    public void touchEyes(int eye, int type) {
        robotEvent(l -> l.onTouchEyes(eye, type));
    }

    /** 0 movement, 1 none. */
    public void pir(int value) {
        robotEvent(l -> l.onPIREvent(value));
    }
}

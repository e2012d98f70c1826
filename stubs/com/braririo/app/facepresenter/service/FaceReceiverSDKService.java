/*
 * Stand-in for the robot's face service (com.braririo.app.facepresenter/.service.FaceReceiverSDKService),
 * a device service: it accepts every call, logs what the face shows, keeps its effect and
 * decorations, and tells the listeners that motions, media and speech are over. Runs and tests put it
 * behind that component name (Robolectric's ShadowApplication.setComponentNameAndServiceForBindService).
 */
package com.braririo.app.facepresenter.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.braririo.service.facecontrol.IFaceControlCallBack;
import com.braririo.service.facecontrol.IFaceControlService;
import com.braririo.service.facecontrol.IFaceControlTTSListener;
import com.braririo.service.facecontrol.IonCompleteListener;
import com.braririo.service.facecontrol.achievement.Achievement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers the face-control binder that onBind returns by logging what the face would show; nothing
 * is displayed. Five calls take a completion listener: speech motion, identity result, media,
 * motion and video motion. Each posts the listener's onComplete to the main looper straight away,
 * passing the speech id, identity id, media name or animation as the id, and speakTTS posts
 * onTTSComplete(ttsId, false) the same way. A RemoteException from a listener is logged, not
 * rethrown. openEffect makes its id current and appends it to the decorations, closeEffect clears
 * both, and getAddDecorationList returns a copy, so callers can't change the kept list.
 */
public class FaceReceiverSDKService extends Service {

    private static final String TAG = "FaceReceiverSDKService";
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, IFaceControlCallBack> callbacks = new HashMap<>();
    private final List<String> decorations = new ArrayList<>();
    private String effectId;

    private void done(IonCompleteListener listener, String id) {
        if (listener != null) {
            handler.post(() -> {
                try {
                    listener.onComplete(id);
                } catch (RemoteException e) {
                    Log.e(TAG, e.toString());
                }
            });
        }
    }

    private final IFaceControlService.Stub binder = new IFaceControlService.Stub() {
        @Override
        public void setCallback(String processName, IFaceControlCallBack callback) {
            callbacks.put(processName, callback);
        }

        @Override
        public void removeCallback(String processName) {
            callbacks.remove(processName);
        }

        @Override
        public void mouthEmotionOn(long holdTime, int emotion) {
            Log.i(TAG, "mouth emotion " + emotion);
        }

        @Override
        public void playUnityFace(String name) {
            Log.i(TAG, "motion " + name);
        }

        @Override
        public void playUnityFaceDefault() {
            Log.i(TAG, "default face");
        }

        @Override
        public void playFaceAnimation(int animationId) {
            Log.i(TAG, "motion " + String.valueOf(animationId));
        }

        @Override
        public void playTTSmotion(String ttsContent, String ttsId, String toneFileName, int holdTimeMultiplier, int toneFrom,
                                  int repeat, IonCompleteListener listener) {
            Log.i(TAG, "speaks: " + ttsContent);
            done(listener, ttsId);
        }

        @Override
        public void pauseTTSmotion() {
        }

        @Override
        public void resumeTTSmotion() {
        }

        @Override
        public void setVoiceListenUnityStatus(int status) {
        }

        @Override
        public void speakTTS(String content, String ttsId, IFaceControlTTSListener listener) {
            Log.i(TAG, "speaks: " + content);
            if (listener != null) {
                handler.post(() -> {
                    try {
                        listener.onTTSComplete(ttsId, false);
                    } catch (RemoteException e) {
                        Log.e(TAG, e.toString());
                    }
                });
            }
        }

        @Override
        public void showFace() {
            Log.i(TAG, "face shown");
        }

        @Override
        public void showFace_3rd() {
            Log.i(TAG, "face shown");
        }

        @Override
        public void hideFace() {
            Log.i(TAG, "face shown " + false);
        }

        @Override
        public void setVisibility(boolean show) {
            Log.i(TAG, "face shown " + show);
        }

        @Override
        public void setVisibilityToDefault() {
            Log.i(TAG, "face shown");
        }

        @Override
        public void showIdentityResult(String name, String id, String group, long holdTime, String soundPath,
                                       IonCompleteListener listener) {
            done(listener, id);
        }

        @Override
        public void showMedia(String soundPath, String name, String text, String unityPath, IonCompleteListener listener) {
            done(listener, name);
        }

        @Override
        public void showAchievementFile(int showType, long holdTime, String sound, long bmpPtr, Achievement achievement, String ttsTxt) {
            Log.i(TAG, "achievement " + (achievement == null ? "" : achievement.title));
        }

        @Override
        public void showAchievementRes(int showType, long holdTime, int sound, long bmpPtr, Achievement achievement, String ttsTxt) {
            Log.i(TAG, "achievement " + (achievement == null ? "" : achievement.title));
        }

        @Override
        public void playMotion(String animation, IonCompleteListener listener) {
            Log.i(TAG, "motion " + animation);
            done(listener, animation);
        }

        @Override
        public void playVideoMotion(String animationPath, IonCompleteListener listener) {
            Log.i(TAG, "motion " + animationPath);
            done(listener, animationPath);
        }

        @Override
        public void stopMotion() {
            Log.i(TAG, "default face");
        }

        @Override
        public void resumeMotion() {
        }

        @Override
        public void mouthOn(long holdTime) {
        }

        @Override
        public void mouthOff() {
        }

        @Override
        public void changeWindowSizeAndPosition(int x, int y, int width, int height) {
        }

        @Override
        public void openEffect(String id) {
            effectId = id;
            decorations.add(id);
        }

        @Override
        public void closeEffect() {
            effectId = null;
            decorations.clear();
        }

        @Override
        public void removeDecoration(String decorationName) {
            decorations.remove(decorationName);
        }

        @Override
        public void setAutoIdleAnimState(boolean autoIdleAnimState) {
        }

        @Override
        public List<String> getAddDecorationList() {
            return new ArrayList<>(decorations);
        }

        @Override
        public String getCurrectEffectId() {
            return effectId;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}

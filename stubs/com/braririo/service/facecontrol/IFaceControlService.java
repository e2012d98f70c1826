/*
 * Stand-in for part of the robot vendor's SDK (the robot and its SDK can't be had): the AIDL interface of the
 * robot's face service. The service lives in this process as a stand-in
 * (com.braririo.app.facepresenter.service.FaceReceiverSDKService), so a binder is used through its local
 * interface.
 */
package com.braririo.service.facecontrol;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.braririo.service.facecontrol.achievement.Achievement;

import java.util.List;

public interface IFaceControlService extends IInterface {

    void setCallback(String processName, IFaceControlCallBack callback) throws RemoteException;

    void removeCallback(String processName) throws RemoteException;

    void mouthEmotionOn(long holdTime, int emotion) throws RemoteException;

    void playUnityFace(String name) throws RemoteException;

    void playUnityFaceDefault() throws RemoteException;

    void playFaceAnimation(int animationId) throws RemoteException;

    void playTTSmotion(String ttsContent, String ttsId, String toneFileName, int holdTimeMultiplier, int toneFrom, int repeat,
                       IonCompleteListener listener) throws RemoteException;

    void pauseTTSmotion() throws RemoteException;

    void resumeTTSmotion() throws RemoteException;

    void setVoiceListenUnityStatus(int status) throws RemoteException;

    void speakTTS(String content, String ttsId, IFaceControlTTSListener listener) throws RemoteException;

    void showFace() throws RemoteException;

    void showFace_3rd() throws RemoteException;

    void hideFace() throws RemoteException;

    void setVisibility(boolean show) throws RemoteException;

    void setVisibilityToDefault() throws RemoteException;

    void showIdentityResult(String name, String id, String group, long holdTime, String soundPath,
                            IonCompleteListener listener) throws RemoteException;

    void showMedia(String soundPath, String name, String text, String unityPath, IonCompleteListener listener) throws RemoteException;

    void showAchievementFile(int showType, long holdTime, String sound, long bmpPtr, Achievement achievement, String ttsTxt) throws RemoteException;

    void showAchievementRes(int showType, long holdTime, int sound, long bmpPtr, Achievement achievement, String ttsTxt) throws RemoteException;

    void playMotion(String animation, IonCompleteListener listener) throws RemoteException;

    void playVideoMotion(String animationPath, IonCompleteListener listener) throws RemoteException;

    void stopMotion() throws RemoteException;

    void resumeMotion() throws RemoteException;

    void mouthOn(long holdTime) throws RemoteException;

    void mouthOff() throws RemoteException;

    void changeWindowSizeAndPosition(int x, int y, int width, int height) throws RemoteException;

    void openEffect(String effectId) throws RemoteException;

    void closeEffect() throws RemoteException;

    void removeDecoration(String decorationName) throws RemoteException;

    void setAutoIdleAnimState(boolean autoIdleAnimState) throws RemoteException;

    List<String> getAddDecorationList() throws RemoteException;

    String getCurrectEffectId() throws RemoteException;

    /**
     * This Stub has no onTransact, so transactions sent to it never reach the methods, unlike an
     * AIDL-generated Stub, which decodes each call and runs the matching method.
     */
    abstract class Stub extends Binder implements IFaceControlService {
        static final String DESCRIPTOR = "com.braririo.service.facecontrol.IFaceControlService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IFaceControlService asInterface(IBinder binder) {
            // A binder from another process gives null in this stub, unlike AIDL-generated code,
            // which wraps it in a proxy that calls across processes.
            return binder == null ? null : (IFaceControlService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

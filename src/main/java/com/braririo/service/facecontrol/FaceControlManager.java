/*
 * Starts and binds a remote face-display service, then forwards face, mouth, motion, speech,
 * effect and decoration commands to it through its AIDL binder proxy. init creates one shared
 * instance and getInstance returns it. registerFaceControlService stores a process name and
 * callback, posts a start request to the main thread, builds a ServiceConnection and binds. On
 * connect the proxy is stored, each listener in the shared keyed map is told, and the stored
 * callback is registered under the process name. The void command methods do nothing while no
 * proxy is held, and remote failures are only printed. unRegisterFaceControlService removes the
 * callback and unbinds, which clears the proxy.
 */
package com.braririo.service.facecontrol;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.braririo.service.facecontrol.achievement.Achievement;
import com.braririo.service.facecontrol.utils.ServiceConnectListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FaceControlManager {
    private static final String TAG = "FaceControlManager";
    /**
     * Set by the first init call only. getInstance returns null until init has run.
     */
    private static FaceControlManager sRunningManager;
    Context mContext;
    /**
     * Non-null only from onServiceConnected until a disconnect or unbindService. Every forwarding
     * method checks it first, so calls made before the bind completes are dropped, not queued.
     */
    IFaceControlService mFaceControlAIDL;
    ServiceConnection mServiceconnection;

    /**
     * Key under which the callback is registered with the service. setCallback does nothing while
     * this is null.
     */
    String mProcess_name;
    /**
     * Bound to the main looper, so startService's work runs on the main thread whichever thread
     * calls it.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    IFaceControlCallBack mFaceControlCallBack;
    /**
     * True after onServiceConnected, false after a disconnect or unbindService; isServiceConnected
     * reads it.
     */
    private boolean isServiceConnected = false;
    private static ServiceConnectListener mServiceConnectListener;
    /**
     * Static and shared by every instance. Putting an existing key again replaces that key's
     * listener, so each key has at most one listener.
     */
    private static final Map<String , ServiceConnectListener> ServiceConnectCallback = Collections.synchronizedMap(new HashMap<>());
    public FaceControlManager(Context context) {
        mContext = context;
    }
    public static FaceControlManager getInstance() {
        return sRunningManager;
    }
    /**
     * Only the first call creates the instance, so its context is the one kept; later contexts are
     * ignored. A null listener adds no entry, and a non-null one under an existing key replaces
     * the old one.
     */
    public static FaceControlManager init(Context context , String key, ServiceConnectListener connectListener){
        if ( sRunningManager == null ){
            sRunningManager = new FaceControlManager(context);
        }
        if(connectListener != null)
          ServiceConnectCallback.put(key, connectListener);
        return sRunningManager;
    }

    /**
     * Storing the callback matters even when not yet connected, because onServiceConnected
     * registers mFaceControlCallBack with the service. When already connected, it is also sent to
     * the service at once.
     */
    public void setCallback(IFaceControlCallBack faceControlCallBack){
        if (mProcess_name != null) {
            mFaceControlCallBack = faceControlCallBack;
            try {
                if (mFaceControlAIDL != null)
                    mFaceControlAIDL.setCallback(mProcess_name, faceControlCallBack);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void registerFaceControlService(String process_name){
        registerFaceControlService(process_name, null);
    }
    /**
     * The steps run in this order because bindService passes mServiceconnection, which
     * initServiceConnect must create first. startService only posts its work, so the bind may be
     * issued before the start intent is sent.
     */
    public void registerFaceControlService(String process_name, IFaceControlCallBack faceControlCallBack){
        Log.d(TAG, "registerFaceControlService");
        mProcess_name = process_name;
        mFaceControlCallBack = faceControlCallBack;
        startService(mContext);
        // A new ServiceConnection is built on every call, and unbindService later releases
        // whichever one is current.
        initServiceConnect();
        bindService(mContext);
    }

    /**
     * The name passed here is the one removed on the service; it is not checked against
     * mProcess_name.
     */
    public void unRegisterFaceControlService(String process_name) {
        try {
            // The callback is removed only while connected; the binding is released either way.
            if (mFaceControlAIDL != null) {
                mFaceControlAIDL.removeCallback(process_name);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        unbindService(mContext);
    }

    private void initServiceConnect(){
        mServiceconnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.d(TAG, "onServiceConnected");
                // asInterface turns the raw binder into the typed IFaceControlService proxy that
                // all forwarding methods call.
                mFaceControlAIDL = IFaceControlService.Stub.asInterface(service);
                isServiceConnected = true;
                // Listeners are told from a copy, so one that calls init or
                // removeServiceConnectCallback from onConnectChanged does not disturb the loop.
                for(ServiceConnectListener listener : new ArrayList<>(ServiceConnectCallback.values())) {
                    listener.onConnectChanged(name, true);
                }
                try {
                    // Listeners are told before the callback is registered, so a listener reacting
                    // to the connect runs before the service has the callback.
                    if (mFaceControlCallBack != null)
                        synchronized (mFaceControlCallBack) {
                            Log.d(TAG, "+++mFaceControlCallBack != null+++ ");
                            mFaceControlAIDL.setCallback(mProcess_name, mFaceControlCallBack);
                        }
                } catch (RemoteException e) {
                    Log.e(TAG, "RemoteException : " + e.getMessage());
                    e.printStackTrace();
                } catch (SecurityException e) {
                    Log.e(TAG, "SecurityException : " + e.getMessage());
                }
            }
            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d(TAG, "onServiceDisconnected: " + name);
                // Android calls this when the service's process dies, and the binding itself stays
                // in place. If the service is restarted, onServiceConnected runs again and
                // re-sends the stored callback.
                mFaceControlAIDL = null;
                isServiceConnected = false;

                for (ServiceConnectListener listener : new ArrayList<>(ServiceConnectCallback.values())) {
                    listener.onConnectChanged(name, false);
                }
            }
        };
    }

    public void startService(final Context context) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent faceIntent = new Intent();
                faceIntent.setClassName("com.braririo.app.facepresenter", "com.braririo.app.facepresenter.service.FaceReceiverSDKService");
                // From API 26, startForegroundService is used instead of startService. The started
                // service must then call startForeground.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(faceIntent);
                } else {
                    context.startService(faceIntent);
                }
            }
        });
    }

    public void bindService(Context context) {
        Intent intent = new Intent();
        intent.setClassName("com.braririo.app.facepresenter", "com.braririo.app.facepresenter.service.FaceReceiverSDKService");
        // BIND_AUTO_CREATE creates the service if it is not running, so binding works even if the
        // posted start has not happened yet.
        context.bindService(intent, mServiceconnection, Context.BIND_AUTO_CREATE);
    }

    public void unbindService(Context context) {
        if (mServiceconnection != null) {
            // Android does not call onServiceDisconnected for a client's own unbind, so the flag
            // and the proxy are cleared here instead.
            isServiceConnected = false;
            context.unbindService(mServiceconnection);
            // cleared, so a second unregister does not unbind again
            mServiceconnection = null;
            // With the proxy cleared, every forwarding method becomes a no-op until the next
            // register connects again.
            mFaceControlAIDL = null;
        }
    }
    
    public void mouthEmotionOn(long holdTime, int emotion) {
        try {
            if (mFaceControlAIDL != null)
                mFaceControlAIDL.mouthEmotionOn(holdTime, emotion);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the name to the remote playUnityFace, the same remote call that playUnityFace(String)
     * makes.
     */
    public void playFaceAnimation(String name) {
        try {
            if (mFaceControlAIDL != null)
                mFaceControlAIDL.playUnityFace(name);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void playFaceAnimationDefault() {
        try {
            if (mFaceControlAIDL != null)
                mFaceControlAIDL.playUnityFaceDefault();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void playUnityFace(String animationName) {
        try {
            if (mFaceControlAIDL != null)
                mFaceControlAIDL.playUnityFace(animationName);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The int overload goes to the remote playFaceAnimation, while the String overload goes to the
     * remote playUnityFace.
     */
    public void playUnityFace(int animationID) {
        try {
            if (mFaceControlAIDL != null)
                mFaceControlAIDL.playFaceAnimation(animationID);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The listener is handed across the binder. When not connected the call is skipped, so this
     * listener is never called back.
     */
    public void playTTSmotion(String ttsContent, String ttsID, String toneFileName, int holdTimeMultiplier, int toneFrom, int repeat, IonCompleteListener onCompleteListener) {
        try {
            if (mFaceControlAIDL != null)
                mFaceControlAIDL.playTTSmotion(ttsContent, ttsID, toneFileName, holdTimeMultiplier, toneFrom, repeat, onCompleteListener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void pauseTTSmotion() {
        try {
            if (mFaceControlAIDL != null)
                mFaceControlAIDL.pauseTTSmotion();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void resumeTTSmotion() {
        try {
            if(mFaceControlAIDL != null)
                mFaceControlAIDL.resumeTTSmotion();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void setVoiceListenUnityStatus(int status) {
        try {
            if(mFaceControlAIDL != null)
                mFaceControlAIDL.setVoiceListenUnityStatus(status);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * When not connected nothing is sent, and tcb is never called.
     */
    public void speakTTS(String content, String ttsid, IFaceControlTTSListener tcb) {
        try {

            if (mFaceControlAIDL != null)
                mFaceControlAIDL.speakTTS(content, ttsid, tcb);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void showFace() {
        showFace(false);
    }

    /**
     * true selects the remote showFace_3rd and false the plain showFace. The no-argument showFace
     * passes false.
     */
    public void showFace(boolean isUnity3) {
        try {
            if(mFaceControlAIDL != null){
                if(isUnity3) {
                    mFaceControlAIDL.showFace_3rd();
                }else{
                    mFaceControlAIDL.showFace();
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void hideFace() {
        try {
            if(mFaceControlAIDL != null){
                mFaceControlAIDL.hideFace();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void setVisibility(boolean show) {
        try {
            if(mFaceControlAIDL != null){
                mFaceControlAIDL.setVisibility(show);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void setVisibilityToDefault(){
        try {
            if(mFaceControlAIDL != null){
                mFaceControlAIDL.setVisibilityToDefault();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * When the proxy is null nothing is sent, and onCompleteListener is never called.
     */
    public void showIdentityResult(String name, String id, String group, long holdtime, String soundPath, IonCompleteListener onCompleteListener) {
        try {
            if(mFaceControlAIDL != null) {
                mFaceControlAIDL.showIdentityResult(name, id, group, holdtime, soundPath, onCompleteListener);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void showMedia(String soundPath, String name, String text, String unityPath, IonCompleteListener onCompleteListener) {
        try {
            if (mFaceControlAIDL != null) {
                mFaceControlAIDL.showMedia(soundPath, name, text, unityPath, onCompleteListener);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sound is a String here; bmpPtr and achievement go to the service unchanged.
     */
    public void showAchievementFile(int show_type, long holdtime, String sound, long bmpPtr, Achievement achievement, String ttsTxt) {
        try {
            if(mFaceControlAIDL != null) {
                mFaceControlAIDL.showAchievementFile(show_type, holdtime, sound, bmpPtr, achievement , ttsTxt);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as showAchievementFile, except that sound is passed as an int.
     */
    public void showAchievementRes(int show_type, long holdtime, int sound, long bmpPtr, Achievement achievement , String ttsTxt) {
        try {
            if(mFaceControlAIDL != null) {
                mFaceControlAIDL.showAchievementRes(show_type, holdtime, sound, bmpPtr, achievement, ttsTxt);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * When not connected the call is dropped, so onCompleteListener never fires.
     */
    public void playMotion(String animation, IonCompleteListener onCompleteListener) {
        try {
            if(mFaceControlAIDL != null) {
                mFaceControlAIDL.playMotion(animation, onCompleteListener);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Like playMotion, but it takes an animation path and calls the remote playVideoMotion.
     */
    public void playVideoMotion(String animationPath, IonCompleteListener onCompleteListener) {
        try {
            if(mFaceControlAIDL != null) {
                mFaceControlAIDL.playVideoMotion(animationPath, onCompleteListener);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void stopMotion() {
        try {
            if(mFaceControlAIDL != null) {
                mFaceControlAIDL.stopMotion();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void resumeMotion() {
        try {
            if(mFaceControlAIDL != null) {
                mFaceControlAIDL.resumeMotion();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void mouthOn(long holdTime) {
        try {
            if(mFaceControlAIDL != null) {
                mFaceControlAIDL.mouthOn( holdTime);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void mouthOff() {
        try {
            if(mFaceControlAIDL != null) {
                mFaceControlAIDL.mouthOff();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The four ints go to the service unchanged; nothing here checks their range.
     */
    public void changeWindowSizeAndPosition(int x, int y, int width, int height) {
        try {
            if(mFaceControlAIDL != null) {
                mFaceControlAIDL.changeWindowSizeAndPosition(x, y, width, height);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void openEffect(String effectId) {
        try {
            if(mFaceControlAIDL != null) {
                mFaceControlAIDL.openEffect(effectId);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void closeEffect(){
        try {
            if(mFaceControlAIDL != null) {
                mFaceControlAIDL.closeEffect();
            }
            
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the same remote closeEffect call as closeEffect().
     */
    public void removeAllDecorations(){
        try {
            if(mFaceControlAIDL != null) {
                mFaceControlAIDL.closeEffect();
            }
            
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void removeDecoration(String decorationName){
        try {
            if(mFaceControlAIDL != null) {
                mFaceControlAIDL.removeDecoration(decorationName);
            }

        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void setAutoIdleAnimState(boolean autoIdleAnimState){
        try {
            if(mFaceControlAIDL != null){
                mFaceControlAIDL.setAutoIdleAnimState(autoIdleAnimState);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns null both when not connected and when the remote call fails, so callers must
     * null-check and cannot tell the two cases apart.
     */
    public List<String> getAddDecorationList(){
        if (mFaceControlAIDL == null) {
            return null;
        }
        try{
            return mFaceControlAIDL.getAddDecorationList();
        }catch (RemoteException e){
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Same null contract as getAddDecorationList: null means either no connection or a failed
     * remote call.
     */
    public String getCurrectEffectId(){
        if (mFaceControlAIDL == null) {
            return null;
        }
        try{
            return mFaceControlAIDL.getCurrectEffectId();
        }catch (RemoteException e){
            e.printStackTrace();
            return null;
        }
    }

    public boolean isServiceConnected() {
        return isServiceConnected;
    }

    /**
     * The listener under this key gets no later connection events. A loop already running over its
     * snapshot copy still calls it once.
     */
    public void removeServiceConnectCallback(String key){
        if(ServiceConnectCallback.containsKey(key)){
            ServiceConnectCallback.remove(key);
        }
    }
}

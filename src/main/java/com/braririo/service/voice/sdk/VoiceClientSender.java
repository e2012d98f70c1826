/*
 * Implements the voice API by sending every call to the service through one generic function call.
 * Each public method passes a fixed voice-type number (0 for parameters, then 1 listen, 2 text, 3
 * speak), a count and its strings to dispatchFunction. dispatchFunction reads the caller's method
 * name from the stack trace and sends it with the client id. VoiceSDK fills in both fields; until
 * mIVoiceInterface is set, every call returns false.
 */
package com.braririo.service.voice.sdk;

import android.os.RemoteException;

import com.braririo.lib.voice.interfaces.VoiceDebug;
import com.braririo.lib.voice.interfaces.VoiceEnum;
import com.braririo.lib.voice.interfaces.VoiceInterface;
import com.braririo.service.voice.common.IVoiceInterface;

public class VoiceClientSender implements VoiceInterface {
    private static final String TAG = "VoiceClientSender";

    /**
     * Client id sent with every call; VoiceSDK assigns it and may regenerate it.
     */
    protected String mUUIDString = null;
    protected IVoiceInterface mIVoiceInterface = null;


    @Override
    public boolean setParam(VoiceEnum.VoiceType type, String param, String key, String value) {
        // The ordinal is sent as a decimal string, so reordering the VoiceType constants changes
        // what the service receives.
        return dispatchFunction(0, 2, "" + type.ordinal(), param, key, value);
    }


    @Override
    public boolean addListenEngine(String engine, String params) {
        return dispatchFunction(1, 2, engine, params);
    }

    @Override
    public boolean startListen(String engine, String param) {
        return dispatchFunction(1, 3, engine, param);
    }

    @Override
    public boolean stopListen(String engine) {
        return dispatchFunction(1, 1, engine);
    }

    @Override
    public boolean addTextEngine(String engine, String params) {
        return dispatchFunction(2, 2, engine, params);
    }

    @Override
    public boolean startText(String engine, String param) {
        return dispatchFunction(2, 3, engine, param);
    }

    @Override
    public boolean stopText(String engine) {
        return dispatchFunction(2, 1, engine);
    }

    @Override
    public boolean addSpeakEngine(String engine, String params) {
        return dispatchFunction(3, 2, engine, params);
    }

    @Override
    public boolean startSpeak(String engine, String param) {
        return dispatchFunction(3, 3, engine, param);
    }

    @Override
    public boolean stopSpeak(String engine) {
        return dispatchFunction(3, 1, engine);
    }

    /**
     * Sends the same numbers as stopSpeak; only the method name read from the stack tells pause,
     * resume and stop apart.
     */
    @Override
    public boolean pauseSpeak(String engine) {
        return dispatchFunction(3, 1, engine);
    }

    @Override
    public boolean resumeSpeak(String engine) {
        return dispatchFunction(3, 1, engine);
    }

    /**
     * Returns false when unbound, when no caller name is found, or when the remote call throws
     * RemoteException; otherwise it returns the service's answer. paramsNum is passed on unchecked
     * against params.length.
     */
    private boolean dispatchFunction(int voiceType, int paramsNum, String... params) {
        VoiceDebug.logD(TAG, "dispatchFunction");

        if (mIVoiceInterface == null) {
            VoiceDebug.logE(TAG, "dispatchFunction.mIVoiceInterface == " + mIVoiceInterface);
            return false;
        }
        // Depth 2 is the public API method that called dispatchFunction
        String method = getMethodName(2);
        boolean isOK = false;
        if (method == null) {
            VoiceDebug.logE(TAG, "dispatchFunction.methodName = " + method);
            return isOK;
        }
        VoiceDebug.logD(TAG, "dispatchFunction.methodName = " + method);
        try {
            isOK = mIVoiceInterface.function(mUUIDString, voiceType, paramsNum, method, params);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        VoiceDebug.logD(TAG, "dispatchFunction." + method + ".isOK = " + isOK);
        return isOK;
    }

    /**
     * In a fresh Throwable's trace, index 0 is this method and index 1 is dispatchFunction, hence
     * depth 2. Adding a wrapper between a public method and dispatchFunction shifts the depth and
     * sends the wrong name. Returns null when the trace is shorter than depth.
     */
    private String getMethodName(int depth) {
        StackTraceElement[] ste = new Throwable().getStackTrace();
        if (depth < ste.length) {
            return ste[depth].getMethodName();
        }
        return null;
    }
}

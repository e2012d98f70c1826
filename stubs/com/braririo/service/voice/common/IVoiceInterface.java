/*
 * Stand-in for part of the robot vendor's SDK (the robot and its SDK can't be had): the AIDL interface of the
 * robot's voice service. The service lives in this process as a stand-in (service/voice/service/VoiceService),
 * so a binder is used through its local interface.
 */
package com.braririo.service.voice.common;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IVoiceInterface extends IInterface {

    boolean register(String uuid, IVoiceCallback callback) throws RemoteException;

    void unregister(String uuid) throws RemoteException;

    /**
     * voiceType 0 setting, 1 listen, 2 text, 3 speak; method is the VoiceInterface method's name.
     */
    boolean function(String uuid, int voiceType, int paramsNum, String method, String[] params) throws RemoteException;

    abstract class Stub extends Binder implements IVoiceInterface {
        static final String DESCRIPTOR = "com.braririo.service.voice.common.IVoiceInterface";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IVoiceInterface asInterface(IBinder binder) {
            return binder == null ? null : (IVoiceInterface) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

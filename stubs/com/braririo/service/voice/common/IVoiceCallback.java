/*
 * Stand-in for part of the robot vendor's SDK (the robot and its SDK can't be had): the AIDL interface the
 * voice service calls a client back through. callbackType 1 listen, 2 text, 3 speak.
 */
package com.braririo.service.voice.common;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IVoiceCallback extends IInterface {

    void onCallback(int callbackType, String interfaceName, String[] args) throws RemoteException;

    abstract class Stub extends Binder implements IVoiceCallback {
        static final String DESCRIPTOR = "com.braririo.service.voice.common.IVoiceCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IVoiceCallback asInterface(IBinder binder) {
            return binder == null ? null : (IVoiceCallback) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

/*
 * Stand-in for part of the robot vendor's SDK (the robot and its SDK can't be had): the AIDL callback the
 * camera service reports through.
 */
package com.braririo.service.camera.common;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface ICamServiceCB extends IInterface {

    abstract class Stub extends Binder implements ICamServiceCB {
        static final String DESCRIPTOR = "com.braririo.service.camera.common.ICamServiceCB";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ICamServiceCB asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof ICamServiceCB ? (ICamServiceCB) local : () -> binder;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

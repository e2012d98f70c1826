/*
 * Stand-in for part of the robot vendor's SDK (the robot and its SDK can't be had): told when a face motion,
 * media or result the face service shows is over.
 */
package com.braririo.service.facecontrol;

import android.os.IInterface;
import android.os.RemoteException;

public interface IonCompleteListener extends IInterface {

    void onComplete(String id) throws RemoteException;
}

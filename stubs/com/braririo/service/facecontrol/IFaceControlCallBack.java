/*
 * Stand-in for part of the robot vendor's SDK (the robot and its SDK can't be had): the face service's
 * events for a registered process.
 */
package com.braririo.service.facecontrol;

import android.os.IInterface;
import android.os.RemoteException;

public interface IFaceControlCallBack extends IInterface {

    void onFaceEvent(String event) throws RemoteException;
}

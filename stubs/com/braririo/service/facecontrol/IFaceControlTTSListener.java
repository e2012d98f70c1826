/*
 * Stand-in for part of the robot vendor's SDK (the robot and its SDK can't be had): told when the face
 * service has spoken a sentence.
 */
package com.braririo.service.facecontrol;

import android.os.IInterface;
import android.os.RemoteException;

public interface IFaceControlTTSListener extends IInterface {

    void onTTSComplete(String ttsId, boolean isError) throws RemoteException;
}

/*
 * Stand-in for part of the robot vendor's SDK (the robot and its SDK can't be had).
 */
package com.braririo.service.facecontrol.utils;

import android.content.ComponentName;

public interface ServiceConnectListener {

    void onConnectChanged(ComponentName name, boolean connected);
}

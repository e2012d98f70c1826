/*
 * Stand-in for the robot SDK's RobotEventListener (the robot and its SDK can't be had): the events the
 * robot service reports to a client.
 */
package com.braririo.service.agent;

public interface RobotEventListener {

    void onWikiServiceStart();

    void onWikiServiceStop();

    void onWikiServiceCrash();

    void onWikiServiceRecovery();

    void onStartOfMotionPlay(String motion);

    void onPauseOfMotionPlay(String motion);

    void onStopOfMotionPlay(String motion);

    void onCompleteOfMotionPlay(String motion);

    void onPlayBackOfMotionPlay(String motion);

    void onErrorOfMotionPlay(int errorCode);

    void onCameraOfMotionPlay(String motion);

    void onGetCameraPose(float r00, float r01, float r02, float r10, float r11, float r12,
                         float r20, float r21, float r22, float t0, float t1, float t2);

    void onTouchEvent(int position, int type);

    void onTap(int position);

    void onLongPress(int position);

    void onPIREvent(int value);

    void onWindowSurfaceReady();

    void onWindowSurfaceDestroy();

    void onTouchEyes(int eye, int type);

    void onFaceSpeaker(float angle);

    void onActionEvent(int action, int state);

    void onDropSensorEvent(int value);

    void onPrepareMotion(boolean isError, String motion, float time);

    void onRawTouch(int position, int type, int value);

    void onMotorErrorEvent(int motor, int error);
}

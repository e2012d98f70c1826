/*
 * Stand-in for part of the robot vendor's SDK (the robot and its SDK can't be had): a robot action with a
 * start, pause, resume and stop cycle. When it completes or fails, the handler given to start gets a
 * message (what MSG_COMPLETE or MSG_ERROR, obj this action, data the result).
 */
package com.braririo.lib.action.act;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class Action {

    public static final int MSG_COMPLETE = 1;
    public static final int MSG_ERROR = 2;

    private enum State { IDLE, RUNNING, PAUSED }

    private State state = State.IDLE;
    private Handler handler;

    public boolean start(Handler actionHandle, Bundle extra) {
        if (state != State.IDLE) {
            return false;
        }
        handler = actionHandle;
        state = State.RUNNING;
        return true;
    }

    public boolean stop() {
        if (state == State.IDLE) {
            return false;
        }
        state = State.IDLE;
        return true;
    }

    public boolean pause() {
        if (state != State.RUNNING) {
            return false;
        }
        state = State.PAUSED;
        return true;
    }

    public boolean resume() {
        if (state != State.PAUSED) {
            return false;
        }
        state = State.RUNNING;
        return true;
    }

    protected void onComplete(Bundle result) {
        finish(MSG_COMPLETE, result);
    }

    protected void onError(Bundle errorInfo) {
        finish(MSG_ERROR, errorInfo);
    }

    private void finish(int what, Bundle data) {
        if (state == State.IDLE) {
            return;
        }
        state = State.IDLE;
        if (handler != null) {
            Message message = handler.obtainMessage(what, this);
            message.setData(data);
            handler.sendMessage(message);
        }
    }
}

/*
 * Stand-in for part of the robot vendor's SDK (the robot and its SDK can't be had): the robot's voice service
 * (com.braririo.service.voice/.service.VoiceService), a device service. It accepts each client that
 * registers and each call; a sentence given to startSpeak is logged, then reported SPEAKING and
 * completed; stop, pause and resume report their state. Runs and tests put it behind that component
 * name (Robolectric's ShadowApplication.setComponentNameAndServiceForBindService).
 */
package com.braririo.service.voice.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.braririo.service.voice.common.IVoiceCallback;
import com.braririo.service.voice.common.IVoiceInterface;

import java.util.HashMap;
import java.util.Map;

public class VoiceService extends Service {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, IVoiceCallback> clients = new HashMap<>();

    private final IVoiceInterface.Stub binder = new IVoiceInterface.Stub() {
        @Override
        public boolean register(String uuid, IVoiceCallback callback) {
            clients.put(uuid, callback);
            return true;
        }

        @Override
        public void unregister(String uuid) {
            clients.remove(uuid);
        }

        @Override
        public boolean function(String uuid, int voiceType, int paramsNum, String method, String[] params) {
            IVoiceCallback client = clients.get(uuid);
            if (client == null) {
                return false;
            }
            String engine = params.length > 0 && params[0] != null ? params[0] : "";
            Log.i("VoiceService", method + " " + String.join(", ", params));
            switch (method) {
                case "startSpeak":
                    send(client, voiceType, "onStateChanged", engine, "SPEAKING");
                    send(client, voiceType, "onCompleted", engine);
                    break;
                case "stopSpeak":
                    send(client, voiceType, "onStateChanged", engine, "STOPPED");
                    break;
                case "pauseSpeak":
                    send(client, voiceType, "onStateChanged", engine, "PAUSED");
                    break;
                case "resumeSpeak":
                    send(client, voiceType, "onStateChanged", engine, "SPEAKING");
                    break;
                default:
                    break;
            }
            return true;
        }
    };

    private void send(IVoiceCallback client, int type, String name, String... args) {
        handler.post(() -> {
            try {
                client.onCallback(type, name, args);
            } catch (RemoteException e) {
                Log.e("VoiceService", e.toString());
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}

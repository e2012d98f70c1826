/*
 * Connects a client to the voice service through an Android bound service and adds lifecycle
 * control to the forwarding methods inherited from VoiceClientSender. register binds to a fixed
 * component. When the binder arrives, the client registers its random id and a callback stub, and
 * only a successful registration marks it connected. Incoming callbacks go, under the instance
 * lock, to a VoiceClientReceiver holding the three listeners. Two flags guarded by that lock stop
 * register from binding twice and unregister from running before connection.
 */
package com.braririo.service.voice.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.braririo.lib.voice.interfaces.VoiceDebug;
import com.braririo.service.voice.common.IVoiceCallback;
import com.braririo.service.voice.common.IVoiceInterface;
import com.braririo.service.voice.sdk.callback.VoiceConnectCallBack;
import com.braririo.service.voice.sdk.callback.VoiceListenCallBack;
import com.braririo.service.voice.sdk.callback.VoiceSpeakCallBack;
import com.braririo.service.voice.sdk.callback.VoiceTextCallBack;

import java.util.Arrays;
import java.util.UUID;

public class VoiceSDK extends VoiceClientSender {
    private static final String TAG = "VoiceSDK";

    private Context mContext;
    private VoiceClientReceiver mVoiceClientReceiver;
    /**
     * At most one flag is true: connecting from bind until the registration answer, and connected
     * after a successful one.
     */
    private boolean mIsConnecting = false;
    private boolean mIsConnected = false;

    private VoiceConnectCallBack mConnectCallback = null;

    public VoiceSDK(Context context) {
        mContext = context;
        // The id is replaced after a failed registration, so a retry uses a new one.
        mUUIDString = UUID.randomUUID().toString();
        mVoiceClientReceiver = new VoiceClientReceiver();
    }

    /**
     * The callback is stored even when the request is refused, so a repeated call while connecting
     * changes who is told the outcome. The result arrives asynchronously through
     * mServiceConnection.
     */
    public synchronized void register(VoiceConnectCallBack callback) {
        mConnectCallback = callback;
        if (mIsConnecting || mIsConnected) {
            VoiceDebug.logE(TAG, "register failed, SDK is connecting/connected");
        } else {
            Intent intent = new Intent();
            intent.setClassName("com.braririo.service.voice", "com.braririo.service.voice.service.VoiceService");
            mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
            mIsConnecting = true;
            mIsConnected = false;
        }
    }

    /**
     * A call made while still connecting is only logged. The service is told to drop this id
     * before unbinding, and a RemoteException there does not stop the local teardown.
     */
    public synchronized void unregister() {
        if (!mIsConnected) {
            VoiceDebug.logE(TAG, "unregister failed, SDK is not connected");
        } else {
            try {
                mIVoiceInterface.unregister(mUUIDString);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            mConnectCallback = null;
            mIVoiceInterface = null;
            mContext.unbindService(mServiceConnection);
            mIsConnecting = false;
            mIsConnected = false;
        }
    }

    public synchronized void setListenCallBack(VoiceListenCallBack callback) {
        mVoiceClientReceiver.setListenCallBack(callback);
    }

    public synchronized void setTextCallBack(VoiceTextCallBack callback) {
        mVoiceClientReceiver.setTextCallBack(callback);
    }

    public synchronized void setSpeakCallBack(VoiceSpeakCallBack callback) {
        mVoiceClientReceiver.setSpeakCallBack(callback);
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            synchronized (VoiceSDK.this) {
                VoiceDebug.logD(TAG, "onServiceConnected");
                mIVoiceInterface = IVoiceInterface.Stub.asInterface(iBinder);
                boolean isOK = false;

                try {
                    isOK = mIVoiceInterface.register(mUUIDString, mCallback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                // A failed or throwing registration unbinds at once and reports onDisconnected
                // instead of onConnected.
                if (isOK) {
                    mIsConnecting = false;
                    mIsConnected = true;
                    if (mConnectCallback != null)
                        mConnectCallback.onConnected();
                } else {
                    mContext.unbindService(mServiceConnection);
                    mUUIDString = UUID.randomUUID().toString();
                    mIsConnecting = false;
                    mIsConnected = false;
                    if (mConnectCallback != null)
                        mConnectCallback.onDisconnected();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            synchronized (VoiceSDK.this) {
                VoiceDebug.logD(TAG, "onServiceDisconnected");
                // Clearing both flags lets a later register bind again.
                mIsConnecting = false;
                mIsConnected = false;
                if (mConnectCallback != null) {
                    mConnectCallback.onDisconnected();
                }
            }
        }
    };

    /**
     * This stub, not mVoiceClientReceiver, is the one given to the service. Because forwarding
     * holds the SDK lock, listener methods run under it, and the SDK's synchronized methods wait
     * until a delivery finishes.
     */
    private IVoiceCallback.Stub mCallback = new IVoiceCallback.Stub() {
        @Override
        public void onCallback(int callbackType, String interfaceName, String[] args) throws RemoteException {
            synchronized (VoiceSDK.this) {
                VoiceDebug.logD(TAG, "onCallback = " + callbackType + ", " + interfaceName + ", " + Arrays.toString(args));
                mVoiceClientReceiver.onCallback(callbackType, interfaceName, args);
            }
        }
    };
}

/*
 * Defines the binder interface a client uses to drive the camera service: registering a callback
 * with a module mask, changing the requested modules, taking a picture, reloading models, toggling
 * preview, sending raw commands, and attaching or detaching plugin modules. Stub is the
 * service-side base class; it unpacks each incoming transaction and calls the matching abstract
 * method. Proxy is the client-side object; it packs the arguments into a Parcel and sends them to
 * the remote binder. The two sides agree only through the descriptor string, the transaction
 * codes, and the order in which each method writes and reads its arguments, so any change must be
 * made on both sides at once.
 */
package com.braririo.service.camera.common;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICamService extends IInterface {
    /**
     * The callback is passed as a binder object, so the service can call back into the client even
     * from another process.
     */
    void registerCallback(String packageName, int moduleIds, ICamServiceCB cb) throws RemoteException;

    void unregisterCallback(String packageName) throws RemoteException;

    void setRequestModules(String packageName, int moduleIds) throws RemoteException;

    void takePicture() throws RemoteException;

    void reloadModels(int moduleIds) throws RemoteException;

    void enablePreview(boolean enable) throws RemoteException;

    /**
     * Sends an opaque byte payload tagged with the caller's package, and returns the string the
     * service writes back.
     */
    String cmd(String packageName,byte[] data) throws RemoteException;

    int attachPluginModule(String packageName,ModuleInfo info) throws RemoteException;

    void detachPluginModule(String packageName,int moduleId) throws RemoteException;

    /**
     * Extends Binder so that an instance can be published as the service's binder; concrete
     * service code only has to implement the nine interface methods.
     */
    public abstract static class Stub extends Binder implements ICamService
    {
        /**
         * Every Proxy call writes this as the interface token, and enforceInterface in onTransact
         * checks it; it also keys the local-interface lookup in asInterface.
         */
        private static final String DESCRIPTOR = "com.braririo.service.camera.common.ICamService";
        /**
         * Codes start at 1 and must match on both sides; Proxy sends them and onTransact switches
         * on them.
         */
        static final int TRANSACTION_registerCallback = 1;
        static final int TRANSACTION_unregisterCallback = 2;
        static final int TRANSACTION_setRequestModules = 3;
        static final int TRANSACTION_takePicture = 4;
        static final int TRANSACTION_reloadModels = 5;
        static final int TRANSACTION_enablePreview = 6;
        static final int TRANSACTION_cmd = 7;
        static final int TRANSACTION_attachPluginModule = 8;
        static final int TRANSACTION_detachPluginModule = 9;

        public Stub()
        {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in the same
            // process returns it directly.
            attachInterface(this, DESCRIPTOR);
        }

        public static ICamService asInterface(IBinder obj)
        {
            // A null binder yields null rather than a Proxy.
            if (obj == null) return null;

            // In the service's own process the binder is the Stub itself, so calls go straight to
            // it without parceling; across processes queryLocalInterface finds nothing, and a
            // Proxy is built instead.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if ((iin != null) && (iin instanceof ICamService)) {
                return (ICamService)iin;
            }
            return new ICamService.Stub.Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            // Each case checks the interface token and reads the arguments in the exact order the
            // Proxy wrote them. It then calls the implementation and writes a no-exception header
            // before any return value.
            switch (code) {
                case TRANSACTION_registerCallback: {
                        data.enforceInterface(DESCRIPTOR);
                        String packageName = data.readString();
                        int moduleIds = data.readInt();
                        // The raw binder is wrapped back into an ICamServiceCB so the
                        // implementation can call the client.
                        ICamServiceCB callback = ICamServiceCB.Stub.asInterface(data.readStrongBinder());
                        registerCallback(packageName, moduleIds, callback);
                        reply.writeNoException();
                        return true;
                    }
                case TRANSACTION_unregisterCallback: {
                        data.enforceInterface(DESCRIPTOR);
                        String name = data.readString();
                        unregisterCallback(name);
                        reply.writeNoException();
                        return true;
                    }
                case TRANSACTION_setRequestModules: {
                        data.enforceInterface(DESCRIPTOR);
                        String packageName = data.readString();
                        int moduleIds = data.readInt();
                        setRequestModules(packageName, moduleIds);
                        reply.writeNoException();
                        return true;
                    }
                case TRANSACTION_takePicture: {
                        data.enforceInterface(DESCRIPTOR);
                        takePicture();
                        reply.writeNoException();
                        return true;
                    }
                case TRANSACTION_reloadModels: {
                        data.enforceInterface(DESCRIPTOR);
                        int models = data.readInt();
                        reloadModels(models);
                        reply.writeNoException();
                        return true;
                    }
                case TRANSACTION_enablePreview: {
                        data.enforceInterface(DESCRIPTOR);
                        // Booleans travel as ints: any non-zero value means true, matching the 1
                        // or 0 that the Proxy writes.
                        boolean enable = 0 != data.readInt();
                        enablePreview(enable);
                        reply.writeNoException();
                        return true;
                    }
                case TRANSACTION_cmd: {
                        data.enforceInterface(DESCRIPTOR);
                        String packageName = data.readString();
                        // createByteArray reads the length-prefixed array written by
                        // writeByteArray on the Proxy side.
                        byte[] cmd = data.createByteArray();
                        String _result = cmd(packageName,cmd);
                        reply.writeNoException();
                        // The result follows the no-exception header, which is the order in which
                        // Proxy.cmd reads them.
                        reply.writeString(_result);
                        return true;
                    }
                case TRANSACTION_attachPluginModule : {
                        data.enforceInterface(DESCRIPTOR);
                        String packageName = data.readString();
                        ModuleInfo info = null;
                        // A leading int says whether a ModuleInfo follows; 0 means the
                        // implementation receives null.
                        if (0 != data.readInt()) {
                            info = ModuleInfo.CREATOR.createFromParcel(data);
                        }
                        int moduleId = attachPluginModule(packageName,info);
                        reply.writeNoException();
                        reply.writeInt(moduleId);
                        return true;
                    }
                case TRANSACTION_detachPluginModule : {
                        data.enforceInterface(DESCRIPTOR);
                        String packageName = data.readString();
                        int moduleId = data.readInt();
                        detachPluginModule(packageName,moduleId);
                        reply.writeNoException();
                        return true;
                    }
                // Answers the framework's descriptor query without a token check.
                case INTERFACE_TRANSACTION: {
                        reply.writeString(DESCRIPTOR);
                        return true;
                }
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ICamService
        {
            /**
             * The remote binder through which every call is sent; asBinder hands it out, so
             * passing the proxy on passes the same remote object.
             */
            private IBinder mRemote;

            Proxy(IBinder remote)
            {
                mRemote = remote;
            }

            public IBinder asBinder()
            {
                return mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return Stub.DESCRIPTOR;
            }

            public void registerCallback(String packageName, int moduleIds, ICamServiceCB callback)
                    throws RemoteException
            {
                // Each call obtains a fresh request Parcel and reply Parcel and recycles both in
                // finally, even when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeInt(moduleIds);
                    // A null callback is sent as a null binder.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Flag 0 makes this a two-way call: the thread blocks until the service has
                    // written the reply.
                    mRemote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
                    // Rethrows an exception the service reported in the reply header; on success
                    // it just consumes the header.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void unregisterCallback(String packageName) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(packageName);
                    mRemote.transact(Stub.TRANSACTION_unregisterCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void setRequestModules(String packageName, int moduleIds) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeInt(moduleIds);
                    mRemote.transact(Stub.TRANSACTION_setRequestModules, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void takePicture() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_takePicture, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void reloadModels(int moduleIds) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(moduleIds);
                    mRemote.transact(Stub.TRANSACTION_reloadModels, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void enablePreview(boolean enable) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Encoded as 1 or 0 to match the non-zero test in onTransact.
                    _data.writeInt((enable ? 1 : 0));
                    mRemote.transact(Stub.TRANSACTION_enablePreview, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public String cmd(String packageName,byte[] cmd) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeByteArray(cmd);
                    mRemote.transact(Stub.TRANSACTION_cmd, _data, _reply, 0);
                    _reply.readException();
                    // Read only after the exception header, mirroring the write order in
                    // onTransact.
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public int attachPluginModule(String packageName,ModuleInfo info) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(packageName);
                    // The 1/0 presence flag is written before the object's own fields, so
                    // onTransact knows whether to call ModuleInfo.CREATOR.
                    if(info != null) {
                        _data.writeInt(1);
                        info.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_attachPluginModule, _data, _reply, 0);
                    _reply.readException();
                    // The int comes after the exception header, in the order onTransact writes the
                    // attach result.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public void detachPluginModule(String packageName,int moduleId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeInt(moduleId);
                    mRemote.transact(TRANSACTION_detachPluginModule, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}

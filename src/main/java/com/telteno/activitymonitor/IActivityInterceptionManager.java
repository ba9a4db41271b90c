package com.telteno.activitymonitor;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of ActivityInterceptionService, used by ActivityControlService.
 */
public interface IActivityInterceptionManager extends IInterface {

    boolean registerListener(IActivityInterceptionListener listener) throws RemoteException;

    boolean unregisterListener(IActivityInterceptionListener listener) throws RemoteException;

    void start() throws RemoteException;

    void stop() throws RemoteException;

    boolean resetMonitor() throws RemoteException;

    void setExploitationFlags(int flags) throws RemoteException;

    void setSecureBrowserEnforced(boolean enforced) throws RemoteException;

    void setTimedBlockingEnabled(boolean enabled) throws RemoteException;

    abstract class Stub extends Binder implements IActivityInterceptionManager {
        private static final String DESCRIPTOR = "com.telteno.activitymonitor.IActivityInterceptionManager";
        static final int TRANSACTION_registerListener = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_unregisterListener = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_start = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_stop = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_resetMonitor = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_setExploitationFlags = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_setSecureBrowserEnforced = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_setTimedBlockingEnabled = IBinder.FIRST_CALL_TRANSACTION + 7;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IActivityInterceptionManager asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IActivityInterceptionManager) {
                return (IActivityInterceptionManager)local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < TRANSACTION_registerListener || code > TRANSACTION_setTimedBlockingEnabled) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            boolean result = false;
            switch (code) {
                case TRANSACTION_registerListener:
                    result = registerListener(IActivityInterceptionListener.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_unregisterListener:
                    result = unregisterListener(IActivityInterceptionListener.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_start:
                    start();
                    break;
                case TRANSACTION_stop:
                    stop();
                    break;
                case TRANSACTION_resetMonitor:
                    result = resetMonitor();
                    break;
                case TRANSACTION_setExploitationFlags:
                    setExploitationFlags(data.readInt());
                    break;
                case TRANSACTION_setSecureBrowserEnforced:
                    setSecureBrowserEnforced(data.readInt() != 0);
                    break;
                case TRANSACTION_setTimedBlockingEnabled:
                    setTimedBlockingEnabled(data.readInt() != 0);
                    break;
            }
            reply.writeNoException();
            reply.writeInt(result ? 1 : 0);
            return true;
        }

        private static class Proxy implements IActivityInterceptionManager {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private boolean call(int code, IInterface binderArg, int intArg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (binderArg != null) {
                        data.writeStrongBinder(binderArg.asBinder());
                    } else {
                        data.writeInt(intArg);
                    }
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean registerListener(IActivityInterceptionListener listener) throws RemoteException {
                return call(TRANSACTION_registerListener, listener, 0);
            }

            @Override
            public boolean unregisterListener(IActivityInterceptionListener listener) throws RemoteException {
                return call(TRANSACTION_unregisterListener, listener, 0);
            }

            @Override
            public void start() throws RemoteException {
                call(TRANSACTION_start, null, 0);
            }

            @Override
            public void stop() throws RemoteException {
                call(TRANSACTION_stop, null, 0);
            }

            @Override
            public boolean resetMonitor() throws RemoteException {
                return call(TRANSACTION_resetMonitor, null, 0);
            }

            @Override
            public void setExploitationFlags(int flags) throws RemoteException {
                call(TRANSACTION_setExploitationFlags, null, flags);
            }

            @Override
            public void setSecureBrowserEnforced(boolean enforced) throws RemoteException {
                call(TRANSACTION_setSecureBrowserEnforced, null, enforced ? 1 : 0);
            }

            @Override
            public void setTimedBlockingEnabled(boolean enabled) throws RemoteException {
                call(TRANSACTION_setTimedBlockingEnabled, null, enabled ? 1 : 0);
            }
        }
    }
}

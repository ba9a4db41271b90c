package com.telteno.activitymonitor;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface through which ActivityInterceptionService reports interceptions.
 */
public interface IActivityInterceptionListener extends IInterface {

    void onAppBlocked(TaskInfo taskInfo) throws RemoteException;

    void onExploitationBlocked() throws RemoteException;

    void onPackageChanged(String packageName) throws RemoteException;

    abstract class Stub extends Binder implements IActivityInterceptionListener {
        private static final String DESCRIPTOR = "com.telteno.activitymonitor.IActivityInterceptionListener";
        static final int TRANSACTION_onAppBlocked = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onExploitationBlocked = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onPackageChanged = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IActivityInterceptionListener asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IActivityInterceptionListener) {
                return (IActivityInterceptionListener)local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onAppBlocked:
                    data.enforceInterface(DESCRIPTOR);
                    onAppBlocked(data.readInt() != 0 ? TaskInfo.CREATOR.createFromParcel(data) : null);
                    return true;
                case TRANSACTION_onExploitationBlocked:
                    data.enforceInterface(DESCRIPTOR);
                    onExploitationBlocked();
                    return true;
                case TRANSACTION_onPackageChanged:
                    data.enforceInterface(DESCRIPTOR);
                    onPackageChanged(data.readString());
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IActivityInterceptionListener {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onAppBlocked(TaskInfo taskInfo) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (taskInfo != null) {
                        data.writeInt(1);
                        taskInfo.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_onAppBlocked, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onExploitationBlocked() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_onExploitationBlocked, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onPackageChanged(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    remote.transact(TRANSACTION_onPackageChanged, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}

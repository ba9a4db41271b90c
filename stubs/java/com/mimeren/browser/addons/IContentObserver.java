// Stand-in for the host-browser add-on SDK (com.mimeren.browser.addons.IContentObserver): the binder interface
// the add-on serves to the host browser. In-process only: the host reaches the add-on's object
// through the binder of the same process.
package com.mimeren.browser.addons;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IContentObserver extends IInterface {
    /** The observed content changed. */
    void ˊ(boolean selfChange) throws RemoteException;

    abstract class Stub extends Binder implements IContentObserver {
        public Stub() {
            attachInterface(this, IContentObserver.class.getName());
        }

        public static IContentObserver ˊ(IBinder binder) {
            return binder == null ? null : (IContentObserver) binder.queryLocalInterface(IContentObserver.class.getName());
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

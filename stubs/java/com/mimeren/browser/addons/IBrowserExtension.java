// Stand-in for the host-browser add-on SDK (com.mimeren.browser.addons.IBrowserExtension): the binder interface
// the add-on serves to the host browser. In-process only: the host reaches the add-on's object
// through the binder of the same process.
package com.mimeren.browser.addons;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IBrowserExtension extends IInterface {
    /** A window event (tab switched). */
    void ˊ() throws RemoteException;

    void ˋ() throws RemoteException;

    abstract class Stub extends Binder implements IBrowserExtension {
        public Stub() {
            attachInterface(this, IBrowserExtension.class.getName());
        }

        public static IBrowserExtension ˊ(IBinder binder) {
            return binder == null ? null : (IBrowserExtension) binder.queryLocalInterface(IBrowserExtension.class.getName());
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

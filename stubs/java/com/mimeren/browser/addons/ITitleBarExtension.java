// Stand-in for the host-browser add-on SDK (com.mimeren.browser.addons.ITitleBarExtension): the binder interface
// the add-on serves to the host browser. In-process only: the host reaches the add-on's object
// through the binder of the same process.
package com.mimeren.browser.addons;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ITitleBarExtension extends IInterface {
    void ˊ() throws RemoteException;

    void ˎ() throws RemoteException;

    /** Icon of the title bar action. */
    Bitmap ˋ() throws RemoteException;

    abstract class Stub extends Binder implements ITitleBarExtension {
        public Stub() {
            attachInterface(this, ITitleBarExtension.class.getName());
        }

        public static ITitleBarExtension ˊ(IBinder binder) {
            return binder == null ? null : (ITitleBarExtension) binder.queryLocalInterface(ITitleBarExtension.class.getName());
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

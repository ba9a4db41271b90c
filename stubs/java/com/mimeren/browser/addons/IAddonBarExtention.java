// Stand-in for the host-browser add-on SDK (com.mimeren.browser.addons.IAddonBarExtention): the binder interface
// the add-on serves to the host browser. In-process only: the host reaches the add-on's object
// through the binder of the same process.
package com.mimeren.browser.addons;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IAddonBarExtention extends IInterface {
    /** Is the add-on bar item ready to show. */
    boolean ˊ() throws RemoteException;

    /** Icon of the add-on bar item. */
    Bitmap ᐝ() throws RemoteException;

    /** The item was clicked. */
    void ˋ() throws RemoteException;

    /** Title of the item. */
    String ˎ() throws RemoteException;

    /** Badge number of the item. */
    int ˏ() throws RemoteException;

    abstract class Stub extends Binder implements IAddonBarExtention {
        public Stub() {
            attachInterface(this, IAddonBarExtention.class.getName());
        }

        public static IAddonBarExtention ˊ(IBinder binder) {
            return binder == null ? null : (IAddonBarExtention) binder.queryLocalInterface(IAddonBarExtention.class.getName());
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

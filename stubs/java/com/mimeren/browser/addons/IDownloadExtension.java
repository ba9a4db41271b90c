// Stand-in for the host-browser add-on SDK (com.mimeren.browser.addons.IDownloadExtension): the binder interface
// the add-on serves to the host browser. In-process only: the host reaches the add-on's object
// through the binder of the same process.
package com.mimeren.browser.addons;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IDownloadExtension extends IInterface {
    /** Does an add-on take this download. */
    boolean ˊ() throws RemoteException;

    void ˋ() throws RemoteException;

    abstract class Stub extends Binder implements IDownloadExtension {
        public Stub() {
            attachInterface(this, IDownloadExtension.class.getName());
        }

        public static IDownloadExtension ˊ(IBinder binder) {
            return binder == null ? null : (IDownloadExtension) binder.queryLocalInterface(IDownloadExtension.class.getName());
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

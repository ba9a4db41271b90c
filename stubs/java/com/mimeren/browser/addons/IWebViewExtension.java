// Stand-in for the host-browser add-on SDK (com.mimeren.browser.addons.IWebViewExtension): the binder interface
// the add-on serves to the host browser. In-process only: the host reaches the add-on's object
// through the binder of the same process.
package com.mimeren.browser.addons;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IWebViewExtension extends IInterface {
    void ˊ() throws RemoteException;

    void ˋ() throws RemoteException;

    abstract class Stub extends Binder implements IWebViewExtension {
        public Stub() {
            attachInterface(this, IWebViewExtension.class.getName());
        }

        public static IWebViewExtension ˊ(IBinder binder) {
            return binder == null ? null : (IWebViewExtension) binder.queryLocalInterface(IWebViewExtension.class.getName());
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

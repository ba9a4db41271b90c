// Stand-in for the host-browser add-on SDK (com.mimeren.browser.addons.IWebViewPageExtension): the binder interface
// the add-on serves to the host browser. In-process only: the host reaches the add-on's object
// through the binder of the same process.
package com.mimeren.browser.addons;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IWebViewPageExtension extends IInterface {
    boolean ˊ() throws RemoteException;

    void ˋ() throws RemoteException;

    /** A page started loading in a web view of the host. */
    void ˊ(IWebView webView, String url) throws RemoteException;

    void ˎ() throws RemoteException;

    abstract class Stub extends Binder implements IWebViewPageExtension {
        public Stub() {
            attachInterface(this, IWebViewPageExtension.class.getName());
        }

        public static IWebViewPageExtension ˊ(IBinder binder) {
            return binder == null ? null : (IWebViewPageExtension) binder.queryLocalInterface(IWebViewPageExtension.class.getName());
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

// Stand-in for the host-browser add-on SDK (com.mimeren.browser.addons.IWebView): a web view of the
// host browser as the add-on sees it; the host implements it.
package com.mimeren.browser.addons;

import android.os.RemoteException;

public interface IWebView {
    /** Id of the view. */
    int ˑ() throws RemoteException;

    /** URL shown. */
    String ͺ() throws RemoteException;

    /** Stop loading. */
    void ˊ() throws RemoteException;

    /** Load a URL. */
    void ˊ(String url) throws RemoteException;

    /** Go back or forward by steps. */
    void ˋ(int steps) throws RemoteException;

    /** Reload. */
    void ˏ() throws RemoteException;

    /** Show data under a base URL. */
    void ˊ(String baseUrl, String data, String mimeType, String encoding, String historyUrl) throws RemoteException;
}

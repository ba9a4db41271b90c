// Stand-in for the host-browser add-on SDK (com.mimeren.browser.addons.WebViews): the host's web
// views and their page events.
package com.mimeren.browser.addons;

public abstract class WebViews {
    public interface PageListener {
        /** A page started loading. */
        void ˊ(IWebView webView, String url);
    }

    /** Add a page listener. */
    public abstract void ˋ(PageListener listener);

    /** Remove a page listener. */
    public abstract void ˊ(PageListener listener);

    /** The web view with this id, or null. */
    public abstract IWebView ˊ(int id);
}

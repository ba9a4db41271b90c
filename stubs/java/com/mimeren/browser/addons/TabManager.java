// Stand-in for the host-browser add-on SDK (com.mimeren.browser.addons.TabManager): the host's
// tabs; the host implements it.
package com.mimeren.browser.addons;

public interface TabManager {
    /** The web view with this id, or null. */
    IWebView ˏ(int id) throws Exception;
}

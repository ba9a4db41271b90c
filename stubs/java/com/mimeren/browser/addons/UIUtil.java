// Stand-in for the host-browser add-on SDK (com.mimeren.browser.addons.UIUtil): refreshes of the
// host's add-on bar and title bar; the host implements it.
package com.mimeren.browser.addons;

public interface UIUtil {
    /** Refresh the add-on bar. */
    void ˊ();

    /** Refresh the title bar. */
    void ˋ();
}

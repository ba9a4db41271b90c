// Stand-in for the host-browser add-on SDK (com.mimeren.browser.addons.Window): window events of
// the host browser.
package com.mimeren.browser.addons;

public abstract class Window {
    public interface Listener {
        /** The window changed (another tab shown). */
        void ˎ();
    }

    /** Add a listener. */
    public abstract void ˊ(Listener listener);

    /** Remove a listener. */
    public abstract void ˋ(Listener listener);
}

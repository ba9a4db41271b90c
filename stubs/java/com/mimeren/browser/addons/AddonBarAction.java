// Stand-in for the host-browser add-on SDK (com.mimeren.browser.addons.AddonBarAction): the
// add-on's item on the host's add-on bar.
package com.mimeren.browser.addons;

import android.graphics.Bitmap;

public abstract class AddonBarAction {
    /** Set the icon. */
    public abstract void ˊ(Bitmap icon);

    /** Mark the item ready to show. */
    public abstract void ˊ();

    /** Set the click listener. */
    public abstract void ˊ(OnClickListener listener);
}

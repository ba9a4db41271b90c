// Stand-in for the host-browser add-on SDK (com.mimeren.browser.addons.OnClickListener): click on
// the add-on's bar item.
package com.mimeren.browser.addons;

public interface OnClickListener {
    void ˋ();
}

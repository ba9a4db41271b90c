// Stand-in for Crosswalk's UI client (org.xwalk.core.internal.XWalkUIClientInternal): titles, load
// stages, key events, new windows, fullscreen, file chooser and icons, with the engine's defaults.
package org.xwalk.core.internal;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.ValueCallback;

public class XWalkUIClientInternal {
    public enum LoadStatusInternal { STARTED, FINISHED, FAILED, CANCELLED }

    public enum InitiateByInternal { BY_USER_GESTURE, BY_JAVASCRIPT }

    public XWalkUIClientInternal(XWalkViewInternal view) {
    }

    /** Title received. */
    public void ˊ(XWalkViewInternal view, String title) {
    }

    /** Load stage changed. */
    public void ˊ(XWalkViewInternal view, String url, LoadStatusInternal status) {
    }

    /** Key event the page did not handle. */
    public boolean ˊ(XWalkViewInternal view, KeyEvent event) {
        return false;
    }

    /** Key event dispatched. */
    public void ˋ(XWalkViewInternal view, KeyEvent event) {
    }

    /** New window requested: refused by default. */
    public boolean ˊ(XWalkViewInternal view, InitiateByInternal initiator, ValueCallback<XWalkViewInternal> callback) {
        return false;
    }

    /** Fullscreen entered. */
    public void ˊ(XWalkViewInternal view) {
    }

    /** Fullscreen left. */
    public void ˋ(XWalkViewInternal view) {
    }

    /** Page title received. */
    public void ˋ(XWalkViewInternal view, String title) {
    }

    /** File chooser: nothing is chosen by default. */
    public void ˊ(XWalkViewInternal view, ValueCallback<Uri> callback, String acceptType, String capture) {
        callback.onReceiveValue(null);
    }

    /** Icon received. */
    public void ˊ(XWalkViewInternal view, String url, Bitmap icon) {
    }

    /** Icon available for download: not fetched by default. */
    public void ˊ(XWalkViewInternal view, String url, Message message) {
    }
}

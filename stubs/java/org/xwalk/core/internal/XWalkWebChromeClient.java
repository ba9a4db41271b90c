// Stand-in for Crosswalk's chrome client (org.xwalk.core.internal.XWalkWebChromeClient): custom
// (fullscreen) views and geolocation prompts, with the engine's defaults.
package org.xwalk.core.internal;

import android.view.View;

public class XWalkWebChromeClient {
    public interface CustomViewCallback {
        void onCustomViewHidden();
    }

    public XWalkWebChromeClient(XWalkViewInternal view) {
    }

    /** Show a custom view: refused (hidden at once) by default. */
    public void ˊ(View view, CustomViewCallback callback) {
        callback.onCustomViewHidden();
    }

    /** Show a custom view in an orientation. */
    public void ˊ(View view, int requestedOrientation, CustomViewCallback callback) {
        ˊ(view, callback);
    }

    /** Hide the custom view. */
    public void ˊ() {
    }

    /** Geolocation prompt: denied by default. */
    public void ˊ(String origin, XWalkGeolocationPermissions.Callback callback) {
        callback.ˊ(origin, false, false);
    }

    /** Geolocation prompt hidden. */
    public void ˋ() {
    }
}

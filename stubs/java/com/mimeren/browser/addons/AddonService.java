// Stand-in for the host-browser add-on SDK (com.mimeren.browser.addons.AddonService): the service a
// host browser binds. The host connects each of its browsers with its tabs, UI and data access,
// gets the add-on's extension binders, and disconnects. In-process binder only.
package com.mimeren.browser.addons;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.SparseArray;

public abstract class AddonService extends Service {
    private final SparseArray<Browser> browsers = new SparseArray<Browser>();
    private final SparseArray<IBinder[]> extensions = new SparseArray<IBinder[]>();

    /** A browser connected. */
    protected abstract void ˊ(Browser browser);

    /** The browser disconnected. */
    protected abstract void ˊ();

    /** The connected browser with this id, or null. */
    public final synchronized Browser ˊ(int browserId) {
        return browsers.get(browserId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new Connection();
    }

    /** What the host calls on the binder it got from binding the add-on. */
    public final class Connection extends Binder {
        public void connect(int browserId, TabManager tabManager, UIUtil uiUtil, BrowserUtil browserUtil) {
            Browser browser = new Browser(browserId);
            browser.tabManager = tabManager;
            browser.uiUtil = uiUtil;
            browser.browserUtil = browserUtil;
            synchronized (AddonService.this) {
                browsers.put(browserId, browser);
                extensions.put(browserId, new IBinder[] {new BrowserExtension(browser), new AddonBarExtension(browser),
                        new DownloadExtension(browser), new TitleBarExtension(browser), new WebViewExtension(browser),
                        new WebViewPageExtension(browser)});
            }
            AddonService.this.ˊ(browser);
        }

        /** The extension binder of the add-on with this interface name, or null. */
        public synchronized IBinder getExtension(int browserId, String interfaceName) {
            IBinder[] binders = extensions.get(browserId);
            if (binders != null) {
                for (IBinder binder : binders) {
                    if (binder.queryLocalInterface(interfaceName) != null) {
                        return binder;
                    }
                }
            }
            return null;
        }

        public void disconnect(int browserId) {
            AddonService.this.ˊ();
            synchronized (AddonService.this) {
                browsers.remove(browserId);
                extensions.remove(browserId);
            }
        }
    }
}

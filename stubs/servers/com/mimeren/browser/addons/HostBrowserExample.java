// Stand-in for a host browser that carries add-ons (the host side of the add-on SDK
// com.mimeren.browser.addons): it connects one browser with its pages to a bound add-on service,
// reports page starts to the add-on, and shows what the add-on asks its pages to show.
package com.mimeren.browser.addons;

import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public final class HostBrowserExample implements TabManager, UIUtil {
    private final AddonService.Connection addon;
    private final int browserId;
    private final SparseArray<Page> pages = new SparseArray<Page>();
    /** Add-on bar refreshes the add-on asked for. */
    public int barRefreshes;

    /** One page (web view) of the host. */
    public final class Page implements IWebView {
        private final int id;
        public String url;
        /** Data the add-on had shown in place of the page, or null. */
        public String shownData;
        public final List<String> loads = new ArrayList<String>();
        public boolean stopped;

        Page(int id) {
            this.id = id;
        }

        @Override
        public int ˑ() {
            return id;
        }

        @Override
        public String ͺ() {
            return url;
        }

        @Override
        public void ˊ() {
            stopped = true;
        }

        /** The add-on loads a page: the host loads it, which starts it again. */
        @Override
        public void ˊ(String url) throws RemoteException {
            loads.add(url);
            shownData = null;
            start(this, url);
        }

        @Override
        public void ˋ(int steps) {
            loads.add("history:" + steps);
        }

        @Override
        public void ˏ() throws RemoteException {
            start(this, url);
        }

        @Override
        public void ˊ(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            url = baseUrl;
            shownData = data;
        }
    }

    public HostBrowserExample(IBinder addonBinder, int browserId) {
        this.addon = (AddonService.Connection) addonBinder;
        this.browserId = browserId;
        addon.connect(browserId, this, this, null);
    }

    public Page open(int id) {
        Page page = new Page(id);
        pages.put(id, page);
        return page;
    }

    /** A page starts loading the URL: the host tells the add-on. */
    public void start(Page page, String url) throws RemoteException {
        page.stopped = false;
        page.shownData = null;
        IWebViewPageExtension.Stub.ˊ(addon.getExtension(browserId, IWebViewPageExtension.class.getName())).ˊ(page, url);
        if (!page.stopped && page.shownData == null) {
            page.url = url;
        }
    }

    /** The icon the add-on shows on the add-on bar. */
    public Bitmap badge() throws RemoteException {
        return IAddonBarExtention.Stub.ˊ(addon.getExtension(browserId, IAddonBarExtention.class.getName())).ᐝ();
    }

    public void clickBadge() throws RemoteException {
        IAddonBarExtention.Stub.ˊ(addon.getExtension(browserId, IAddonBarExtention.class.getName())).ˋ();
    }

    public void close() {
        addon.disconnect(browserId);
    }

    @Override
    public IWebView ˏ(int id) {
        return pages.get(id);
    }

    @Override
    public void ˊ() {
        barRefreshes++;
    }

    @Override
    public void ˋ() {
    }
}

/*
 * Decides, for each browser tab, whether a navigation or resource request goes through, is
 * blocked, is redirected, or opens the upgrade screen, using a bound reputation service. connect()
 * starts a worker thread and binds the service. Until the binder arrives, navigations are held in
 * a set of tabs, and those tabs are reloaded when the connection comes up or a 10-second timer
 * fires. shouldInterceptRequest queues a check, waits on a latch and returns the response the
 * loader built. Results posted as messages 100 or 101 reach processResult through handleMessage,
 * which normalises the rating, handles the banking toast and hands the result to the loader that
 * releases the latch.
 */
package com.telteno.browser.ms.urlfilter;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;
import android.webkit.WebResourceResponse;

import com.telteno.browser.Tab;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.reputation.IWebReputation;
import com.telteno.ms.reputation.WebReputationService;
import com.telteno.ms.tracking.BrowserTrackingHelper;
import com.telteno.ms.ui.FsmsToastBanking;
import com.telteno.ms.ui.MainActivity;

import java.util.HashSet;
import java.util.concurrent.TimeUnit;

/**
 * Acts as callback for both the main-looper handler and the worker handler, so handleMessage may
 * run on either thread. Shared fields are guarded by this object's lock.
 */
public final class FilterHandler implements Handler.Callback {
    /**
     * Message codes for the main handler: reload a tab after an enter-anyway click, open the
     * upgrade screen, and reload tabs held while disconnected. They sit apart from 100 and 101,
     * which carry request results.
     */
    private final int msgBlockedTab = 0x259;
    private final int msgShowUpgrade = 0x25a;
    private final int msgFlushPending = 0x25b;
    private final MobileSecurityApplication app;
    private final Handler mainHandler;
    private final ServiceConnection serviceConnection;
    /**
     * Banking URL of the last rating-7 result whose malformedUrl was null or 0, and "" otherwise.
     * It lets processResult skip the toast when the same banking site is rated again straight
     * away.
     */
    private String safeBankingUrl = "";
    /**
     * Holds the result of bindService. It is set only by connect() and cleared by disconnect().
     */
    private volatile boolean bound = false;
    private HandlerThread workerThread;
    private Handler workerHandler;
    private ReputationRequester requester;
    private IWebReputation webReputation;
    /**
     * Tabs whose navigation was swallowed before the service connected. The set is nulled after
     * the first flush, so interceptUrl stops queuing tabs from then on, even if the service later
     * drops.
     */
    private HashSet<WebContentHolder> pendingTabs;
    /**
     * Used as the number of seconds shouldInterceptRequest waits for a verdict.
     */
    private final int maxAttempts = 10;

    public FilterHandler(MobileSecurityApplication paramMobileSecurityApplication) {
        serviceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder) {
                synchronized (FilterHandler.this) {
                    webReputation = IWebReputation.Stub.asInterface(paramAnonymousIBinder);
                    requester.setService(webReputation);
                    // Drops the delayed flush queued by connect() and flushes now, so held tabs
                    // reload as soon as the service is usable.
                    mainHandler.removeMessages(msgFlushPending);
                    mainHandler.sendEmptyMessage(msgFlushPending);
                    return;
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName paramAnonymousComponentName) {
                synchronized (FilterHandler.this) {
                    // While webReputation is null, shouldInterceptRequest returns null, so loads
                    // proceed without a check until a reconnect.
                    requester.releaseService();
                    webReputation = null;
                    return;
                }
            }
        };
        app = paramMobileSecurityApplication;
        mainHandler = new Handler(Looper.getMainLooper(), this);
        pendingTabs = new HashSet<WebContentHolder>();
    }

    public final synchronized boolean connect() {
        // Repeated calls while bound do nothing. A failed bind leaves bound false, so a later call
        // tries again with a new worker thread.
        if (!bound) {
            workerThread = new HandlerThread("response worker");
            workerThread.start();
            workerHandler = new Handler(workerThread.getLooper(), this);
            requester = new ReputationRequester(workerHandler);
            // The service is started as well as bound. Flag 1 is Context.BIND_AUTO_CREATE.
            app.startService(new Intent(app, WebReputationService.class));
            this.bound = this.app.bindService(new Intent(this.app, WebReputationService.class), this.serviceConnection, 1);
            boolean retval = this.bound;
            // Fallback: held tabs are reloaded after 10 seconds even if onServiceConnected never
            // arrives.
            this.mainHandler.sendEmptyMessageDelayed(msgFlushPending, 10000L);
        }
        return this.bound;
    }

    public final synchronized void disconnect() {
        if (this.bound) {
            this.app.unbindService(this.serviceConnection);
            this.bound = false;
            this.webReputation = null;
            this.requester.releaseService();
            this.workerHandler.removeCallbacksAndMessages(null);
            this.workerHandler = null;
            this.workerThread.quit();
        }
        // Runs even when not bound. It drops a pending delayed flush and queued reloads, and
        // clearCache empties the per-tab block and pass-through maps.
        this.mainHandler.removeCallbacksAndMessages(null);
        clearCache();
    }

    /**
     * Returns true when the navigation is consumed here, in one of three cases. The service is not
     * connected yet and the tab is queued; the URL is an enter-anyway link echoing the tab's
     * stored block id, so the original URL is marked to skip one check and the tab reloads; or the
     * URL is the upgrade launch URL. Example: a block page with id 42 links to host
     * urltoenteranyway with fragment 42, and the pair (42, original URL) is removed and the URL is
     * stored in pendingUrls.
     */
    public final boolean interceptUrl(Tab tab, String url) {
        WebContentHolder tabStrong = tab;
        synchronized (this) {
            // Tabs opened before the service is connected are reloaded once it is
            if (webReputation == null && pendingTabs != null) {
                pendingTabs.add(tabStrong);
                return true;
            }
        }
        long blockId;
        // matchBlockId returns 0 when nothing matches, so any positive value is the tab's stored
        // id.
        if ((blockId = InlineBlockHelper.getInstance(this.app).matchBlockId(tab, url)) > 0L) {
            boolean matchedBlock = false;
            InlineBlockHelper helper = InlineBlockHelper.getInstance(this.app);
            // Removing the pair means each block id can be used only once.
            Pair matched = helper.removeBlockId(tab);
            if (matched == null || ((Long) matched.first) != blockId) {
                matchedBlock = false;
            } else {
                helper.putUrl(tab, (String) matched.second);
                matchedBlock = true;
            }
            if (matchedBlock) {
                // The reload is posted to the main looper. The stored URL is then skipped once by
                // shouldInterceptRequest.
                Message block = this.mainHandler.obtainMessage(msgBlockedTab, tab);
                this.mainHandler.sendMessage(block);
                return true;
            }
        }
        if (InlineBlockHelper.isLaunchUrl(url)) {
            Message upgrade = this.mainHandler.obtainMessage(msgShowUpgrade, tab);
            this.mainHandler.sendMessage(upgrade);
            return true;
        }
        return false;
    }

    /**
     * Blocks the calling thread for up to maxAttempts seconds until the loader's latch is
     * released. It returns null, so the load proceeds normally, when the service is not connected,
     * when the URL was let through by an enter-anyway click, or when the verdict produced no page.
     * A safe-search redirect takes precedence over a block page.
     */
    public final WebResourceResponse shouldInterceptRequest(Tab tab, String url) {
        synchronized (this) {
            if (webReputation == null) {
                return null;
            }
        }
        InlineBlockHelper helper = InlineBlockHelper.getInstance(this.app);
        String pendUrl = helper.removeUrl(tab);
        // The stored pass-through URL is removed whether or not it matches, so it spares only the
        // very next request for that tab.
        if ((pendUrl != null && pendUrl.equals(url)) ? true : false) {
            return null;
        }
        InlineBlockHelper.WebResourcePostcheckLoader pc = InlineBlockHelper.getInstance(this.app).new WebResourcePostcheckLoader((byte) 0);
        this.submitRequest(new ReputationRequester.RequestWrapper(tab, url, pc));
        try {
            // On timeout or interrupt, control falls through; fields still unset give a null
            // response.
            pc.latch.await(this.maxAttempts, TimeUnit.SECONDS);
        } catch (InterruptedException localInterruptedException) {
        }
        WebResourceResponse response = null;
        if (pc.redirectUrl != null) {
            response = InlineBlockHelper.createRedirectResponse(pc.redirectUrl);
        } else {
            response = pc.response;
        }
        return response;
    }

    /**
     * When not bound, the request is answered at once with rating 1 on the main looper.
     * processResult replaces that rating with 4 before calling the loader, which releases the
     * waiting caller.
     */
    private synchronized void submitRequest(ReputationRequester.RequestWrapper request) {
        if (bound) {
            requester.enqueue(request);
        } else {
            request.rating = 1;
            mainHandler.sendMessage(mainHandler.obtainMessage(101, request));
        }
    }

    private synchronized void clearCache() {
        InlineBlockHelper.getInstance(this.app).clear();
    }

    @Override
    public final boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 100:
            case 101:
                processResult((ReputationRequester.RequestWrapper) msg.obj);
                return true;
            // Reloads the tab on the main thread after an enter-anyway click.
            case msgBlockedTab:
                WebContentHolder target = (WebContentHolder) msg.obj;
                if (target != null) {
                    target.reload();
                }
                return true;
            case msgShowUpgrade:
                Intent upgrade = new Intent(app, MainActivity.class);
                upgrade.putExtra("intent_show_upgrade_view", true);
                // NEW_TASK is needed to start an activity from a non-activity context. CLEAR_TOP
                // clears any activities above an existing MainActivity.
                upgrade.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                app.startActivity(upgrade);
                return true;
            case msgFlushPending:
                // Reloads each held tab once and nulls the set, so only the first flush has any
                // effect, whether it comes from onServiceConnected or the 10-second timer.
                synchronized (this) {
                    if (pendingTabs != null) {
                        for (WebContentHolder pendingTab : pendingTabs) {
                            if (pendingTab != null) {
                                pendingTab.reload();
                            }
                        }
                        pendingTabs.clear();
                        pendingTabs = null;
                    }
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Any rating other than 2, 3, 6 or 7 becomes 4, for example 1 from submitRequest. A rating of
     * 7 shows the banking toast unless bankingUrl equals safeBankingUrl. Example: two rating-7
     * results for the same bankingUrl show the toast once, but any other result between them
     * resets safeBankingUrl to "", so the toast shows again.
     */
    private synchronized void processResult(ReputationRequester.RequestWrapper wrapper) {
        if (wrapper.rating != 3 && wrapper.rating != 2 && wrapper.rating != 6 && wrapper.rating != 7) {
            wrapper.rating = 4;
        }
        wrapper.resolvedUrl = wrapper.url;
        if (wrapper.url != null && !wrapper.url.equals(wrapper.resolvedUrl)) {
            wrapper.reputationData = null;
        }
        boolean valid = (wrapper.rating != null && (wrapper.rating == 4 || wrapper.rating == 6 || wrapper.rating == 7));
        if (valid && wrapper.rating == 7) {
            // Show the banking toast only once per banking site
            if (!safeBankingUrl.equals(wrapper.bankingUrl)) {
                new FsmsToastBanking().show();
                BrowserTrackingHelper.trackBlockPageShown(app, "safebankingtoast", "fs_browser");
            }
        }
        boolean safe = (wrapper.bankingUrl != null && wrapper.rating == 7 && (wrapper.malformedUrl == null || wrapper.malformedUrl == 0));
        safeBankingUrl = safe ? wrapper.bankingUrl : "";
        // Only a WebResourcePostcheckLoader is called back, and it releases the latch that
        // shouldInterceptRequest waits on.
        if (wrapper.handler != null && wrapper.handler instanceof InlineBlockHelper.WebResourcePostcheckLoader) {
            wrapper.handler.onReputationChecked(wrapper);
        }
    }
}

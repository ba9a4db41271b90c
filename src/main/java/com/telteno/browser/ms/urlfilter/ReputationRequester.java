package com.telteno.browser.ms.urlfilter;

import android.os.Handler;
import android.os.RemoteException;

import com.telteno.browser.Tab;
import com.telteno.ms.reputation.IRequestCallback;
import com.telteno.ms.reputation.IWebReputation;
import com.telteno.ms.reputation.RequestResponse;

/**
 * Asks the reputation service about a tab's URL and hands the filled request to the handler as
 * message 100. Without a service the request is handed on at once with rating 1.
 */
final class ReputationRequester {
    private final Handler handler;
    private IWebReputation service;

    ReputationRequester(Handler handler) {
        this.handler = handler;
    }

    final synchronized void setService(IWebReputation service) {
        this.service = service;
    }

    final synchronized void releaseService() {
        this.service = null;
    }

    final void enqueue(final RequestWrapper request) {
        IWebReputation current;
        synchronized (this) {
            current = service;
        }
        if (current != null) {
            try {
                current.query(new IRequestCallback.Stub() {
                    @Override
                    public void onResult(RequestResponse response) {
                        request.rating = response.category;
                        request.status = response.status;
                        request.bankingUrl = response.redirectUrl;
                        request.reputationData = response;
                        handler.sendMessage(handler.obtainMessage(100, request));
                    }
                }, request.url);
                return;
            } catch (RemoteException e) {
            }
        }
        request.rating = 1;
        handler.sendMessage(handler.obtainMessage(100, request));
    }

    static final class RequestWrapper implements IWebviewPostReputationCheckHandler.IReputationResult {
        private final Tab tab;
        final String url;
        final IWebviewPostReputationCheckHandler handler;
        Integer rating;
        int status;
        String resolvedUrl;
        String bankingUrl;
        Integer malformedUrl;
        Object reputationData;

        RequestWrapper(Tab tab, String url, IWebviewPostReputationCheckHandler handler) {
            this.tab = tab;
            this.url = url;
            this.handler = handler;
        }

        @Override
        public final Tab getTab() {
            return tab;
        }

        @Override
        public final String getUrl() {
            return url;
        }

        @Override
        public final int getStatus() {
            return status;
        }

        @Override
        public final int getCategory() {
            return rating != null ? rating : 1;
        }
    }
}

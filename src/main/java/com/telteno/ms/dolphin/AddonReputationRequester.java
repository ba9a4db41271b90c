package com.telteno.ms.dolphin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.telteno.ms.reputation.IRequestCallback;
import com.telteno.ms.reputation.IWebReputation;
import com.telteno.ms.reputation.RequestResponse;
import com.telteno.ms.reputation.WebReputationService;

import java.util.ArrayList;

/**
 * Asks the reputation service about the pages the host browser opens, for the add-on. Requests
 * made before the service is connected wait for it.
 */
final class AddonReputationRequester {
    interface ReputationListener {
        void onReputationResponse(RequestResponse response, int viewId);
    }

    private final MsAddonService service;
    private final ArrayList<Object[]> waiting = new ArrayList<Object[]>();
    private IWebReputation reputation;
    private boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ArrayList<Object[]> queued;
            synchronized (AddonReputationRequester.this) {
                reputation = IWebReputation.Stub.asInterface(binder);
                queued = new ArrayList<Object[]>(waiting);
                waiting.clear();
            }
            for (Object[] request : queued) {
                requestReputation((Integer) request[0], (String) request[1]);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (AddonReputationRequester.this) {
                reputation = null;
            }
        }
    };

    AddonReputationRequester(MsAddonService service) {
        this.service = service;
        bound = service.bindService(new Intent(service, WebReputationService.class), connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Returns true when the answer will come to the service's onReputationResponse.
     */
    final boolean requestReputation(final int viewId, String url) {
        IWebReputation current;
        synchronized (this) {
            if (!bound) {
                return false;
            }
            current = reputation;
            if (current == null) {
                waiting.add(new Object[] {viewId, url});
                return true;
            }
        }
        try {
            current.query(new IRequestCallback.Stub() {
                @Override
                public void onResult(RequestResponse response) {
                    service.onReputationResponse(response, viewId);
                }
            }, url);
            return true;
        } catch (RemoteException e) {
            return false;
        }
    }

    final synchronized void release() {
        if (bound) {
            service.unbindService(connection);
            bound = false;
        }
        reputation = null;
        waiting.clear();
    }
}

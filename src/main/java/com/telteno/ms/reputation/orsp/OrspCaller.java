package com.telteno.ms.reputation.orsp;

import android.content.ComponentName;
import android.os.IBinder;
import android.os.RemoteException;

import com.telteno.ms.reputation.OrspRequest;
import com.telteno.spapi.IOrsp;
import com.telteno.spapi.SpApiService;

/**
 * Implementation of {@link IOrspAdapter} on top of the SP-API ORSP interface.
 */
public class OrspCaller implements IOrspAdapter {
    private final IOrsp orsp;

    /**
     * Returns new instance of {@link OrspCaller} if {@code name} refers to SP-API otherwise null.
     *
     * @param  name    Service component name
     * @param  service Service
     * @return         New instance or null
     */
    static OrspCaller create(ComponentName name, IBinder service) {
        // Only a binding whose class is the SP-API service yields a caller. Any other class, or no
        // class name, returns null.
        String cls = name.getClassName();
        if (cls == null)
            return null;

        if (cls.equals(SpApiService.class.getName()))
            return new OrspCaller(IOrsp.Stub.asInterface(service));
        else
            return null;
    }

    private OrspCaller(IOrsp orsp) {
        this.orsp = orsp;
    }

    @Override
    public final long submitQuery(String query) throws RemoteException {
        return this.orsp.getValueFor(query);
    }

    @Override
    public final void cancelQuery(long key) throws RemoteException {
        // A query is cancelled by passing setCounter the key that submitQuery returned for it.
        this.orsp.setCounter(key);
    }

    @Override
    public final int startQuery(long key, String domain, OrspRequest request) throws RemoteException {
    	// Each query gets its own callback wrapping request, so the response is routed back to
    	// that request.
    	return this.orsp.submitNrs(key, domain, 5000, false, new OrspCallback.LightOrspResponseCallback(request));
    }
}

package com.telteno.ms.reputation.orsp;

import android.os.RemoteException;

import com.telteno.ms.reputation.OrspRequest;

/**
 * Access to a reputation service: a policy opens a session, URLs are looked up within it.
 */
public interface IOrspAdapter
{
    long submitQuery(String query) throws RemoteException;

    void cancelQuery(long key) throws RemoteException;

    int startQuery(long key, String domain, OrspRequest request) throws RemoteException;
}

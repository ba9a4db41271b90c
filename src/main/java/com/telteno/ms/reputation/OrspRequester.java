package com.telteno.ms.reputation;

import android.os.RemoteException;

import com.telteno.ms.reputation.orsp.OrspCaller;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Feeds queued OrspRequests to the reputation service on one worker thread. The worker opens a
 * session with the current rules and submits each request in it; answers come back through
 * OrspRequest.onNrsResult.
 */
public final class OrspRequester
{
    final Object lock = new Object();
    final LinkedBlockingQueue<OrspRequest> queue = new LinkedBlockingQueue<OrspRequest>();
    final HashSet<OrspRequest> activeRequests = new HashSet<OrspRequest>();
    final OrspRequest stopMarker = new OrspRequest(null, null, null);
    OrspWorkerTask worker;
    ExecutorService executor;
    private String rulesJson;

    final synchronized void start(OrspCaller p_caller, ArrayList p_codes)
    {
        if (worker != null)
            return;
        rulesJson = OrspRuleHelper.getInstance().buildRulesJson(p_codes);
        worker = new OrspWorkerTask(p_caller);
        executor = Executors.newSingleThreadExecutor();
        executor.execute(worker);
    }

    /**
     * Rebuilds the rules; a running worker submits them as a new session.
     */
    final synchronized void updateRules(ArrayList p_codes)
    {
        rulesJson = OrspRuleHelper.getInstance().buildRulesJson(p_codes);
        if (worker != null)
        {
            try
            {
                worker.sessionId = worker.caller.submitQuery(rulesJson);
            }
            catch (RemoteException e)
            {
                worker.sessionId = -1L;
            }
        }
    }

    final void finish(OrspRequest p_request)
    {
        synchronized (lock)
        {
            activeRequests.remove(p_request);
        }
    }

    static void sendResponse(OrspRequest p_request)
    {
        if (p_request.callback == null)
            return;
        int category = OrspRuleHelper.getInstance().evaluate(p_request);
        try
        {
            p_request.callback.onResult(new RequestResponse(category, p_request.status, p_request.url,
                    category == 7 ? p_request.getSite() : null));
        }
        catch (RemoteException e)
        {
        }
    }

    final class OrspWorkerTask implements Runnable
    {
        volatile boolean running = true;
        final CountDownLatch doneLatch = new CountDownLatch(1);
        long sessionId = -1L;
        final OrspCaller caller;

        OrspWorkerTask(OrspCaller p_caller)
        {
            caller = p_caller;
        }

        @Override
        public void run()
        {
            try
            {
                synchronized (OrspRequester.this)
                {
                    sessionId = caller.submitQuery(rulesJson);
                }
                while (running)
                {
                    OrspRequest request = queue.take();
                    if (request == stopMarker || !running)
                        break;
                    synchronized (lock)
                    {
                        activeRequests.add(request);
                    }
                    int result;
                    try
                    {
                        result = caller.startQuery(sessionId, request.url, request);
                    }
                    catch (RemoteException e)
                    {
                        result = -3;
                    }
                    // A query the service did not take is answered at once with its status.
                    if (result != 0)
                    {
                        request.status = result;
                        finish(request);
                        sendResponse(request);
                    }
                }
            }
            catch (RemoteException e)
            {
            }
            catch (InterruptedException e)
            {
            }
            finally
            {
                doneLatch.countDown();
            }
        }
    }
}

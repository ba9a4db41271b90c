/*
 * Answers reputation queries through the IWebReputation binder. A query is queued for
 * OrspRequester when the manager is running, the device is allowed and the status is -9; otherwise
 * it is answered at once with a status. Subscription, settings and parental-control events are
 * turned into messages that handleMessage processes on the main looper. MSG_INIT registers
 * listeners and waits for application init, onInitStateChanged binds the connector, and
 * onConnected starts the requester. MSG_UPDATE_STATE tears everything down and answers pending
 * requests. start must run before any query is queued, and stop posts the teardown with status -3.
 */
package com.telteno.ms.reputation;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.telteno.common.DateUtils;
import com.telteno.common.DeviceInformation;
import com.telteno.core.ExpirationInfo;
import com.telteno.core.SubscriptionManager;
import com.telteno.core.feature.parentalcontrol.IParentalControlSettingsNotifier;
import com.telteno.core.feature.parentalcontrol.SettingChangedInfo;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.reputation.OrspCommon.OrspCategory;
import com.telteno.ms.reputation.orsp.OrspCaller;
import com.telteno.ms.reputation.orsp.OrspConnector;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ApplicationSettingsNotifier;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.ui.UiHelper;
import com.telteno.parentalcontrol.ParentalControl;
import com.telteno.parentalcontrol.ParentalControlSettings;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class WebReputationManager extends IWebReputation.Stub 
        implements MobileSecurityApplication.IApplicationInitObserver, ApplicationSettingsNotifier.OnSettingsChangedListener, 
            IParentalControlSettingsNotifier.OnSettingChangedListener, SubscriptionManager.OnSubscriptionStatusListener, Handler.Callback 
{
    private final String tag = "WebReputationManager";

    /**
     * The application context is cast to MobileSecurityApplication in onInitStateChanged and in
     * MSG_INIT, so it must be that class.
     */
    private final Context context;
    private final OrspRequester requester;
    
    /**
     * Bound to the main looper, so handleMessage runs on one thread and never overlaps itself,
     * even though it is not synchronized on the manager.
     */
    private final Handler handler;
    /**
     * Becomes false when the subscriber-id check fails or the init state is -100; queries then get
     * status -6.
     */
    private boolean allowed;
    /**
     * Volatile because handleMessage reads it on the main thread without taking the manager lock.
     */
    private volatile int reputationState;
    
    /**
     * Callbacks run under the manager lock, so they see the same reputation state as query and
     * start.
     */
    private final OrspConnector connector = new OrspConnector() 
    {
        @Override
        public final void onConnected(OrspCaller caller) 
        {
            synchronized (WebReputationManager.this)
            {
                // The requester starts only if the status is still -9 at connect time. Otherwise
                // teardown runs with the current status as arg1.
                int status = getReputationStatus();
                if (status == -9)
                    requester.start(caller, buildCategoryList());
                else
                    handler.sendMessage(handler.obtainMessage(MSG_UPDATE_STATE, status, 0));
            }
        }

        @Override
        public final void onDisconnected()
        {
            synchronized (WebReputationManager.this)
            { 
                // An empty message carries arg1 0, so requests pending at disconnect are answered
                // with status 0.
                handler.sendEmptyMessage(MSG_UPDATE_STATE);
            }
        }
    };
    
    private final int MSG_REFRESH_RULES = 3000;
    private final int MSG_STATE_CHANGED = 3001;
    private final int MSG_INIT = 3002;
    private final int MSG_UPDATE_STATE = 3004;
    /**
     * True while the connector is bound; set from the result of bind and cleared after unbind in
     * the teardown. It also stops MSG_INIT from adding a second init observer.
     */
    private volatile boolean pendingRegistration = false;
    private volatile boolean stopped;
    
    /**
     * Starts stopped, so queries before start are answered with status -3.
     */
    WebReputationManager(Context p_context)
    {
        stopped = true;
        allowed = true;
        context = p_context.getApplicationContext();
        handler = new Handler(Looper.getMainLooper(), this);
        requester = new OrspRequester();
    }
    
    final synchronized void start()
    {
        stopped = false;
        SubscriptionManager.getInstance().addListener(this);
        
        // Only status -9 posts MSG_INIT. For any other status nothing is bound, and each query is
        // answered with that status.
        reputationState = getReputationStatus();
        checkDeviceAllowed();

        if (reputationState == -9)
            handler.sendEmptyMessage(MSG_INIT);
    }
    
    final synchronized void stop()
    {
        stopped = true;
        SubscriptionManager.getInstance().removeListener(this);
        // Teardown goes through the handler with status -3, so requests still pending at stop get
        // the same status as queries arriving after it.
        handler.sendMessage(handler.obtainMessage(MSG_UPDATE_STATE, -3, 0));
    }
    
    final synchronized void refresh()
    {
        handler.sendEmptyMessage(MSG_REFRESH_RULES);
    }
    
    /**
     * Returns null when no expiry date is set; buildRulesJson treats that as no rules, and
     * matchesCategories matches it only against an empty selection. With parental control on, the
     * list always holds the safe-browsing code plus the setting's category names. Otherwise it
     * holds the safe-browsing code only when browsing protection is enabled, and is empty if not.
     */
    private static ArrayList buildCategoryList()
    {
        if (DateUtils.isUnset(ApplicationSettings.getInstance().getExpiryDate()))
            return null;
        
        ArrayList categories = new ArrayList();
        ParentalControlSettings settings = ParentalControlSettings.getInstance();

        if (settings.isParentalControlEnabled()) 
        {
            categories.add(OrspCategory.SAFEBROWSING.code);
            categories.addAll(settings.getCategoryNamesWithValue0());
        }
        else
        {
            if (ApplicationSettings.getInstance().isBrowsingProtectionEnabled())
                categories.add(OrspCategory.SAFEBROWSING.code);
        }
        return categories;
    }
    
    @Override
    public final synchronized void query(IRequestCallback p_callback, String p_url) throws RemoteException 
    {
        // Checks run in this order: stopped gives -3, not allowed gives -6, and a status other
        // than -9 is passed through. Each of these is answered with 5.
        if (stopped)
            p_callback.onResult(new RequestResponse(5, -3, p_url, null));
        else if (!allowed)
            p_callback.onResult(new RequestResponse(5, -6, p_url, null));
        else if (reputationState != -9)
            p_callback.onResult(new RequestResponse(5, reputationState, p_url, null));
        else
        {
            OrspRequest request = new OrspRequest(requester, p_callback, p_url);
            // The queue is shared with the worker thread, so additions happen under
            // requester.lock.
            synchronized (requester.lock)
            {
                requester.queue.add(request);
            }
        }
    }
    
    @Override
    public final synchronized void onInitStateChanged(int p_state, CharSequence[] p_params) 
    {
        ((MobileSecurityApplication) context).removeInitObserver(this);
        
        // Only states 1, -101 and -100 can bind, and -100 still binds but marks the device as not
        // allowed. Any other state, a failed bind, an existing binding or a stopped manager falls
        // through to stop.
        if (p_state == 1 || p_state == -101 || p_state == -100)
        {
            allowed = (p_state != -100);
            
            if (!pendingRegistration && !stopped)
            {
                pendingRegistration = connector.bind();
                // On success the method returns and waits for onConnected; otherwise control falls
                // through to stop.
                if (pendingRegistration)
                    return;
            }
        }
        stop();
    }
    
    @Override
    public final synchronized void onStatusChanged(ServiceState p_state) 
    {
        if (!stopped)
        {
            int prevState = reputationState;
            reputationState = getReputationStatus();
            // The broadcast goes out only when the status value really changes, while
            // MSG_STATE_CHANGED is posted in either case.
            if (prevState != reputationState)
                context.sendBroadcast(new Intent("com.telteno.browser.feature.enabled"));
            handler.sendEmptyMessage(MSG_STATE_CHANGED);
        }
    }
    
    @Override
    public final void onSettingChanged(SettingChangedInfo p_info) 
    {
        ParentalControlSettings.Key key = p_info.key;
        // Listeners only post MSG_REFRESH_RULES, so the rebuild itself runs on the main thread.
        if (key == ParentalControlSettings.Key.PARENTAL_CONTROL_ENABLED || key == ParentalControlSettings.Key.CATEGORY)
            handler.sendEmptyMessage(MSG_REFRESH_RULES);
    }
    
    @Override
    public final void onSettingChanged(ApplicationSettings.Key p_key) 
    {
        if (p_key == ApplicationSettings.Key.ENABLE_BROWSING_PROTECTION)
            handler.sendEmptyMessage(MSG_REFRESH_RULES);
    }
    
    @Override
    public final boolean handleMessage(Message p_msg) 
    { 
        switch (p_msg.what) 
        {
            case MSG_REFRESH_RULES:
                ArrayList categories = buildCategoryList();
                OrspRuleHelper srh = OrspRuleHelper.getInstance();
                // New rules are pushed only when the freshly built list differs from the current
                // selection.
                if (!srh.matchesCategories(categories))
                    requester.updateRules(buildCategoryList());
                break;
            case MSG_STATE_CHANGED:
                // Status -9 runs init again; any other status tears down with that value as arg1.
                if (reputationState == -9)
                    handler.sendEmptyMessage(MSG_INIT);
                else
                    handler.sendMessage(handler.obtainMessage(MSG_UPDATE_STATE, reputationState, 0));
                break;
            case MSG_INIT:
                ApplicationSettingsNotifier.getInstance().addListener(this);
                ParentalControl.getInstance();
                ParentalControl.getSettingsNotifier().addListener(this);
                // With a binding already pending no init observer is added, so onInitStateChanged
                // cannot bind twice.
                if (!pendingRegistration)
                    ((MobileSecurityApplication) context).addInitObserver(this);
                break;
        case MSG_UPDATE_STATE:
        {
            ApplicationSettingsNotifier.getInstance().removeListener(this);
            ParentalControl.getInstance();
            ParentalControl.getSettingsNotifier().removeListener(this);
            int status = p_msg.arg1;
            boolean hadWorker = false;
            // The requester monitor is taken first and requester.lock is taken only briefly inside
            // it. The latch wait runs outside requester.lock, so the worker can still take it
            // while finishing.
            synchronized (requester)
            {
                if (requester.worker != null)
                {
                    hadWorker = true;
                    OrspRequester.OrspWorkerTask task = requester.worker;
                    // Requests still queued are taken out before the worker reaches them, so they
                    // are answered here with the teardown status instead of being sent.
                    task.running = false;
                    ArrayList pending = new ArrayList();
                    // Drain the queue and wake the worker with the stop marker
                    synchronized (requester.lock)
                    {
                        pending.addAll(requester.queue);
                        requester.queue.clear();
                        requester.queue.add(requester.stopMarker);
                    }
                    try
                    {
                        // Waits at most 4 seconds. On timeout or interrupt the teardown goes on
                        // anyway, using whatever requests are active at that moment.
                        task.doneLatch.await(4L, TimeUnit.SECONDS);
                    }
                    catch (InterruptedException e)
                    {
                    }
                    synchronized (requester.lock)
                    {
                        pending.addAll(requester.activeRequests);
                        requester.activeRequests.clear();
                    }
                    for (OrspRequest request : (ArrayList<OrspRequest>) pending)
                    {
                        // Every request, whether drained from the queue or still active, gets the
                        // teardown status before its callback is sent.
                        request.status = status;
                        OrspRequester.sendResponse(request);
                    }
                    synchronized (requester.lock)
                    {
                        // The marker is removed after the wait so it does not stay in the queue
                        // once the worker is dropped.
                        requester.queue.remove(requester.stopMarker);
                    }
                    // A session id of -1 means there is no open query to cancel. A RemoteException
                    // from cancelling is ignored because the worker is discarded either way.
                    if (task.sessionId != -1L)
                    {
                        try
                        {
                            task.caller.cancelQuery(task.sessionId);
                        }
                        catch (RemoteException e)
                        {
                        }
                    }
                    requester.worker = null;
                }
                if (requester.executor != null)
                {
                    requester.executor.shutdown();
                    requester.executor = null;
                }
            }
            // Without a worker, answer the still queued requests directly
            if (!hadWorker)
            {
                synchronized (requester.lock)
                {
                    // Each queued request gets the teardown status before its callback is sent,
                    // and the queue is then cleared.
                    for (OrspRequest request : (LinkedBlockingQueue<OrspRequest>) requester.queue)
                    {
                        request.status = status;
                        OrspRequester.sendResponse(request);
                    }
                    requester.queue.clear();
                }
            }
            // Unbinding only when bound, then clearing the flag, lets a later init bind again.
            if (pendingRegistration)
            {
                connector.unbind();
                pendingRegistration = false;
            }
            break;
        }
        default:
            return false;
        }
        return true;
    }

    public final void checkDeviceAllowed()
    {
        // Overwrites allowed with DeviceInformation's subscriber-id pattern check, fed by two
        // resource values. It runs from start and from the service on the
        // "action_update_imsi_state" action.
        allowed = DeviceInformation.matchesSubscriberIdPattern(context.getResources().getBoolean(2131689478), context.getResources().getString(2131231792), context);
    }

    /**
     * Maps the effective subscription status: NotActivated gives -7, Expired gives -8, and every
     * other status gives -9, the only value that lets queries reach the requester.
     */
    public static int getReputationStatus()
    {
        ExpirationInfo.Status status =  UiHelper.getEffectiveStatus();

        switch (status)
        {
            case NotActivated:
                return -7;
            case Expired:
                return -8;
            default:
                return -9;
        }
    }
}

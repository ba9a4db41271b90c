/*
 * Keeps the blocking and exploitation-protection settings it receives through start intents. It
 * binds to ActivityInterceptionService and forwards those settings over the
 * IActivityInterceptionManager binder once connected. Blocking events arrive on binder threads
 * through interceptionListener and are posted to a main-thread Handler as message 12 (blocked app,
 * carrying a TaskInfo) or 13 (exploitation). handleMessage turns each into a
 * PasswordVerificationActivity launch or, for an app relaunched too often, a verification-failure
 * broadcast. An ApplicationEvaluator counts rapid relaunches per base package while
 * updateEvaluator keeps it. onDestroy restarts the service with the same settings unless it
 * stopped itself because every feature was off.
 */
package com.telteno.activitymonitor;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import com.telteno.applicationcontrol.IApplicationControl;
import com.telteno.applicationcontrol.OnApplicationControlSettingsChangedListener;
import com.telteno.common.DeviceInformation;
import com.telteno.common.Utility;
import com.telteno.core.FClock;
import com.telteno.core.Ntp;
import com.telteno.core.RuntimeEngine;
import com.telteno.ms.accessibility.FsAccessibility;
import com.telteno.ms.engine.ProtectionService;
import com.telteno.ms.engine.SecurityCodeCache;
import com.telteno.ms.ui.PasswordVerificationActivity;

import java.util.Date;

public class ActivityControlService extends Service implements Handler.Callback {

    /**
     * Settings are pushed and the remote manager started only after listener registration
     * succeeds. pushSettings does nothing while interceptionManager is null, so this is where
     * settings first reach the remote side.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            interceptionManager = IActivityInterceptionManager.Stub.asInterface(iBinder);
            if (interceptionManager != null) {
                try {
                    if (interceptionManager.registerListener(interceptionListener)) {
                        pushSettings();
                        interceptionManager.start();
                    }
                }
                catch (RemoteException e) {
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            interceptionManager = null;
        }
    };

    /**
     * Binder callbacks arrive off the main thread, so each event is posted to handler and
     * processed in handleMessage; package changes are ignored.
     */
    private IActivityInterceptionListener interceptionListener = new IActivityInterceptionListener.Stub() {
        @Override
        public final void onAppBlocked(TaskInfo taskInfo) {
            Message msg = handler.obtainMessage(12);
            msg.obj = taskInfo;
            handler.sendMessage(msg);
        }

        @Override
        public final void onExploitationBlocked() {
            Message msg = handler.obtainMessage(13);
            handler.sendMessage(msg);
        }

        @Override
        public final void onPackageChanged(String target) {
        }
    };

    /**
     * An active settings change rebuilds or drops the evaluator, which also clears its launch
     * counts; a change to inactive is ignored.
     */
    private OnApplicationControlSettingsChangedListener settingsListener = new OnApplicationControlSettingsChangedListener() {
        @Override
        public final void onSettingsChanged(boolean isActive) {
            if (isActive) updateEvaluator();
        }
    };

    private Handler handler;
    private IActivityInterceptionManager interceptionManager = null;
    /**
     * Bitmask sent to the remote manager; disable and enable extras clear and set bits, and the
     * service stops itself when it is zero with both booleans off.
     */
    private int exploitationFlags = 0;
    private boolean secureBrowserEnforced = false;
    private boolean appControlEnabled = false;
    private boolean isBound = false;
    /**
     * Set only when onStartCommand stops the service on purpose, which tells onDestroy not to
     * restart it.
     */
    private boolean stopPending = false;
    /**
     * Non-null only while updateEvaluator decides relaunch counting applies; handleMessage reads
     * it under the service lock, the same lock updateEvaluator swaps it under.
     */
    private ApplicationEvaluator appEvaluator = null;

    //region Service
    //-------------------------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();

        // Created on the thread running onCreate, the main thread, so all blocked-event handling
        // runs there one message at a time.
        handler = new Handler(this);
        Intent intent = new Intent(this, ActivityInterceptionService.class);
        // isBound records whether binding succeeded so onDestroy only unbinds a connection that
        // exists.
        isBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        if (interceptionManager != null) {
            try {
                // Stopping and unregistering before unbinding detaches this listener from the
                // remote manager so no callbacks reach a destroyed service.
                interceptionManager.stop();
                interceptionManager.unregisterListener(interceptionListener);
            }
            catch (RemoteException e) {
            }
        }
        if (isBound) unbindService(serviceConnection);

        // Values are copied into locals before super.onDestroy so the restart intent carries this
        // instance's settings.
        final boolean restart = !stopPending;
        final Context appContext = this.getApplicationContext();
        final int eFlags = this.exploitationFlags;
        final boolean sbEnforced = this.secureBrowserEnforced;
        final boolean adEnabled = this.appControlEnabled;

        super.onDestroy();

        // if the service is being killed automatically, make sure to load it back up
        if (restart) {
            Utility.startHomeActivity(appContext);
            Intent svcIntent = new Intent(appContext, ActivityControlService.class);
            // A fresh instance starts from zero and ORs this extra in, so passing the whole mask
            // rebuilds it exactly.
            svcIntent.putExtra("com.telteno.activitymonitor.extra.enableExploitationProtection", eFlags);
            svcIntent.putExtra("com.telteno.activitymonitor.extra.EnableSecureBrowserEnforcement", sbEnforced);
            svcIntent.putExtra("com.telteno.activitymonitor.extra.enableApplicationControlling", adEnabled);
            appContext.startService(svcIntent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The reset action skips all extra parsing and the stop check, only asking the remote
        // manager to reset its monitor.
        if (intent != null &&
                "action_hjrg45eds_8wmn".equals(intent.getAction())) {

            resetMonitor();
            return START_REDELIVER_INTENT;
        }

        // Disabling is applied before enabling, so a bit named in both extras ends up set. For
        // example, flags 3 with disable 1 gives 2.
        if (intent != null && intent.hasExtra("com.telteno.activitymonitor.extra.DisableExploitationProtection")) {
            int flag = intent.getIntExtra("com.telteno.activitymonitor.extra.DisableExploitationProtection", 0);
            if (flag != 0) exploitationFlags &= ~flag;
        }
        if (intent != null && intent.hasExtra("com.telteno.activitymonitor.extra.enableExploitationProtection")) {
            int flag = intent.getIntExtra("com.telteno.activitymonitor.extra.enableExploitationProtection", 0);
            if (flag != 0) exploitationFlags |= flag;
        }
        if (intent != null && intent.hasExtra("com.telteno.activitymonitor.extra.EnableSecureBrowserEnforcement")) {
            secureBrowserEnforced = intent.getBooleanExtra("com.telteno.activitymonitor.extra.EnableSecureBrowserEnforcement", true);
        }
        if (intent != null && intent.hasExtra("com.telteno.activitymonitor.extra.enableApplicationControlling")) {
            appControlEnabled = intent.getBooleanExtra("com.telteno.activitymonitor.extra.enableApplicationControlling", true);
        }

        // ask the service to stop if no features are active
        if (exploitationFlags == 0 && !secureBrowserEnforced && !appControlEnabled) {
            stopPending = true;
            // stopSelf(startId) stops only if no newer start request has arrived.
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        // START_REDELIVER_INTENT lets the system redeliver the last intent after a kill so the
        // settings are rebuilt.
        pushSettings();
        return START_REDELIVER_INTENT;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // From Lollipop on, every event is dropped while the security-code cache records failed
        // attempts, still returning true as handled.
        if (DeviceInformation.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
            SecurityCodeCache instance = SecurityCodeCache.getInstance();
            if (instance.failedAttempts > 0) return true;
        }

        switch (msg.what) {
            case 13:
                Intent intent = new Intent(ActivityControlService.this, PasswordVerificationActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("com.telteno.activitymonitor.extra.EXPLOITER_BEING_BLOCKED", true);
                startActivity(intent);
                break;
            case 12:
                TaskInfo taskInfo = (TaskInfo)msg.obj;
                // The name shown to the user comes from the top activity, while relaunch counting
                // is keyed on the task's base activity package.
                String appName = taskInfo.topActivity.getPackageName();
                synchronized (ActivityControlService.this) {
                    if (appEvaluator != null) {
                        ApplicationEvaluator evaluator = appEvaluator;
                        String basePackage = taskInfo.baseActivity.getPackageName();
                        // 0: normal, 1: launch threshold reached, 2: launched past the threshold
                        int behavior = 0;
                        // use the clock's own time when set, otherwise the network time
                        FClock clock = FClock.getInstance();
                        Date now = clock.fixedTime != -1000L
                                ? new Date(clock.fixedTime)
                                : Ntp.getInstance(this).getCurrentDate();
                        // The first event for a package stores now as firstSeenTime and leaves
                        // behavior 0. Later, a count above 3 gives 2, and a count of exactly 3
                        // becomes 4 and gives 1 without a time check. Otherwise the count grows
                        // only if the event is within 45 seconds after firstSeenTime; outside that
                        // window, or at an equal or earlier time, the entry is dropped so the next
                        // event starts over. Example: count 2, event 10 s later gives 3 and
                        // behavior 0, the next gives 1, the one after gives 2.
                        ApplicationEvaluator.AppBehaviorInfo info = evaluator.appBehaviors.get(basePackage);
                        if (info == null) {
                            evaluator.appBehaviors.put(basePackage, new ApplicationEvaluator.AppBehaviorInfo(now.getTime()));
                        } else {
                            long elapsed = now.getTime() - info.firstSeenTime;
                            if (info.launchCount > 3) {
                                behavior = 2;
                            } else if (info.launchCount == 3) {
                                info.launchCount++;
                                behavior = 1;
                            } else if (elapsed > 0L && elapsed <= 45000L) {
                                info.launchCount++;
                            } else {
                                evaluator.appBehaviors.remove(basePackage);
                            }
                        }
                        // Without an evaluator, behavior is not assigned here and the value
                        // already on taskInfo decides the branch below.
                        taskInfo.behavior = behavior;
                    }
                }
                // The failure broadcast uses the action ActivityInterceptionManager's
                // password-result receiver handles; with the extra flag and no package name, that
                // receiver refreshes blocked apps. Application control is then switched on and
                // ProtectionService started.
                if (taskInfo.behavior == 2) {
                    Intent pvIntent = new Intent("telteno.CustomBroadcastIntent.password_verification_fail");
                    pvIntent.putExtra("extra_lkui86fg.bnrre", true);
                    sendBroadcast(pvIntent);

                    RuntimeEngine runtimeEngine = RuntimeEngine.getInstance();
                    runtimeEngine.getApplicationControl().setActive(true);
                    ProtectionService.start(this);
                } else {
                    Intent activityIntent = new Intent(this, PasswordVerificationActivity.class);
                    activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    activityIntent.putExtra("com.telteno.activitymonitor.extra.BLOCKED_APP_NAME", appName);
                    // Behaviors 1 and 0 both open the verification screen with different extras;
                    // any other value opens nothing.
                    if (taskInfo.behavior == 1) {
                        activityIntent.putExtra("extra_lkui86fg.bnrre", true);
                        startActivity(activityIntent);
                    } else if (taskInfo.behavior == 0) {
                        activityIntent.putExtra("com.telteno.activitymonitor.extra.APPLICATION_BEING_BLOCKED", true);
                        startActivity(activityIntent);
                    }
                }

                break;
            default:
                // interceptionListener posts only codes 12 and 13, so any other code fails loudly.
                throw new IllegalArgumentException("unhandled message: " + msg.what);
        }

        return true;
    }
    //-------------------------------------------------------------------------
    //endregion

    private synchronized void resetMonitor() {
        // The remote reset may write the accessibility flag that updateEvaluator reads, so the
        // evaluator is re-evaluated afterwards; with no connection nothing happens.
        if (interceptionManager != null) {
            try {
                interceptionManager.resetMonitor();
            }
            catch (RemoteException e) { }
            updateEvaluator();
        }
    }

    /**
     * Refreshes the evaluator and then sends all three settings, under the service lock shared
     * with resetMonitor and updateEvaluator.
     */
    private synchronized void pushSettings() {
        if (interceptionManager != null) {
            updateEvaluator();
            try {
                interceptionManager.setExploitationFlags(exploitationFlags);
                interceptionManager.setSecureBrowserEnforced(secureBrowserEnforced);
                interceptionManager.setTimedBlockingEnabled(appControlEnabled);
            }
            catch (RemoteException e) {
            }
        }
    }

    private synchronized void updateEvaluator() {
        // Relaunch counting runs only on Marshmallow and later, with application control enabled
        // and the accessibility-based monitor inactive.
        boolean accessibilitySvcActive = FsAccessibility.hasAccessibilitySupport(this) && FsAccessibility.readAccessibilityFlag(this);
        boolean evaluatorActive = DeviceInformation.getSdkVersion() >= Build.VERSION_CODES.M && appControlEnabled && !accessibilitySvcActive;

        IApplicationControl appControl = RuntimeEngine.getInstance().getApplicationControl();
        if (!evaluatorActive) {
            appEvaluator = null;
            appControl.removeSettingsListener(settingsListener);
        } else {
            // The settings listener is added only when the evaluator is created and removed when
            // it is dropped, so repeated calls do not add it twice.
            if (appEvaluator == null) {
                appEvaluator = new ApplicationEvaluator();
                appControl.addSettingsListener(settingsListener);
            }

            // Every refresh wipes all relaunch counts, even when the evaluator already existed.
            appEvaluator.appBehaviors.clear();
        }
    }
}

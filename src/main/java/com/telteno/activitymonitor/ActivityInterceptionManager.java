/*
 * Binder-side manager living in ActivityInterceptionService that holds one activity monitor, a
 * key-ordered map of interceptors and the remote listeners. Task changes come from the monitor
 * through onTaskChanged, and screen broadcasts poll the interceptors. Both paths try interceptors
 * in ascending key order (1 secure browser, 2 timed blocking, 3 exploitation), and the first that
 * yields a task notifies every listener. Remote clients configure interceptors through the
 * setters, then call start to begin monitoring and register the password-result and screen
 * receivers; stop undoes both. The lock object guards the monitor and receivers; interceptors and
 * listeners are locked on themselves.
 */
package com.telteno.activitymonitor;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.RemoteCallbackList;

import com.telteno.ms.accessibility.FsAccessibility;
import com.telteno.ms.accessibility.FsAccessibilityActivityMonitor;

import java.util.Iterator;
import java.util.TreeMap;

@SuppressWarnings("WeakerAccess")
public class ActivityInterceptionManager extends IActivityInterceptionManager.Stub
        implements IActivityMonitor.Callback
{
    private final Object lock = new Object();
    private final Context context;
    private final KeyguardManager keyguardManager;

    private IActivityMonitor monitor;
    /**
     * Keys fix the order interceptors are consulted in: key 1 first, key 3 last.
     */
    private final TreeMap interceptors;
    private final RemoteCallbackList<IActivityInterceptionListener> listeners;

    private BroadcastReceiver passwordResultReceiver;
    private BroadcastReceiver screenReceiver;

    /**
     * The monitor type is chosen from the accessibility flag as it stands at construction.
     */
    public ActivityInterceptionManager(ActivityInterceptionService svc)
    {
        context = svc.getApplicationContext();
        monitor = createMonitor();
        interceptors = new TreeMap();
        listeners = new RemoteCallbackList<>();
        keyguardManager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
    }

    /**
     * Switches monitors only while the accessibility flag is unwritten; writing it first lets
     * createMonitor pick the accessibility-based monitor when support exists. Monitoring moves to
     * the new instance only if the old one was running. Returns true on a switch, false when the
     * flag was already set.
     */
    public final boolean resetMonitor()
    {
        synchronized (lock) {
            if (!FsAccessibility.readAccessibilityFlag(context)) {
                FsAccessibility.writeAccessibilityFlag(context);
                IActivityMonitor newInst = createMonitor();
                if (monitor.isMonitoring()) {
                    monitor.stopMonitoring();
                    newInst.startMonitoring(this);
                }
                monitor = newInst;
                return true;
            }
        }

        return false;
    }

    /**
     * RemoteCallbackList tracks binder listeners; locking on it keeps registration out of an
     * ongoing broadcast in dispatchToListeners.
     */
    public final boolean registerListener(IActivityInterceptionListener l)
    {
        synchronized (listeners) {
            return listeners.register(l);
        }
    }

    public final boolean unregisterListener(IActivityInterceptionListener l)
    {
        synchronized (listeners) {
            return listeners.unregister(l);
        }
    }

    /**
     * A nonzero mode installs or reuses the exploitation blocker and rebuilds its component list
     * from empty. Bit 1 adds the known exploiters plus three settings lock screens, and bit 2
     * without bit 1 adds only the known exploiters. Mode 3 takes the bit 1 branch; a nonzero mode
     * with neither bit leaves the blocker installed with an empty list. Zero removes the blocker.
     */
    public final void setExploitationFlags(int mode)
    {
        synchronized (interceptors) {
            if (mode != 0) {
                ExploitationBlocker ex = (ExploitationBlocker)interceptors.get(3);
                if (ex == null) {
                    interceptors.put(
                            3,
                            ex = new ExploitationBlocker(context));
                }
                ex.exploiters.componentNames.clear();
                if ((mode & 1) != 0) {
                    Exploiters.addKnownExploiters(ex.exploiters.componentNames);
                    ex.exploiters.componentNames.add("com.android.settings/.ConfirmLockPassword");
                    ex.exploiters.componentNames.add("com.android.settings/.ConfirmLockPattern");
                    ex.exploiters.componentNames.add("com.android.settings/.ChooseLockGeneric");
                }
                else if ((mode & 2) != 0) {
                    Exploiters.addKnownExploiters(ex.exploiters.componentNames);
                }
            }
            else {
                interceptors.remove(3);
            }
        }
    }

    public final void setSecureBrowserEnforced(boolean enforced)
    {
        synchronized (interceptors) {
            if (enforced) {
                // Each enabling call installs a fresh enforcer in place of any existing one at key
                // 1.
                interceptors.put(1, new SecureBrowserEnforcer(context));
            }
            else {
                // On disabling, the removed enforcer's package receiver, if it had one, is
                // unregistered and cleared.
                SecureBrowserEnforcer sbe = (SecureBrowserEnforcer)interceptors.remove(1);
                if (sbe != null && sbe.packageReceiver != null) {
                    sbe.context.unregisterReceiver(sbe.packageReceiver);
                    sbe.packageReceiver = null;
                }
            }
        }
    }

    public final void setTimedBlockingEnabled(boolean enabled)
    {
        synchronized (interceptors) {
            if (enabled) {
                // Each enabling call replaces any earlier timed blocker with a new one given this
                // manager.
                interceptors.put(2, new TimedApplicationBlocker(context, this));
            }
            else {
                interceptors.remove(2);
            }
        }
    }

    public final void start()
    {
        synchronized (lock) {
            // A second start returns early while monitoring is on.
            if (monitor.isMonitoring()) return;
            monitor.startMonitoring(this);

            // Clearing leftover receivers first keeps each registered once.
            unregisterReceivers();

            passwordResultReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (action.equals("telteno.CustomBroadcastIntent.password_verification_success") ||
                        action.equals("telteno.CustomBroadcastIntent.password_verification_fail")) {

                        // Success and failure both unlock the reported package when either
                        // blocked-app flag is set; a missing package name makes onPackageUnlocked
                        // refresh blocked apps instead.
                        boolean success = action.equals("telteno.CustomBroadcastIntent.password_verification_success");
                        if (intent.getBooleanExtra("com.telteno.activitymonitor.extra.APPLICATION_BEING_BLOCKED", false) ||
                            intent.getBooleanExtra("extra_lkui86fg.bnrre", false)) {
                            String packageName =
                                intent.getStringExtra("com.telteno.activitymonitor.extra.APPLICATION_BEING_BLOCKED_PACKAGE_NAME");
                            onPackageUnlocked(packageName);
                        }

                        if (intent.hasExtra("com.telteno.activitymonitor.extra.EXPLOITER_BEING_BLOCKED")) {
                            // Failure redirects the pending exploiter task; success drops it and
                            // disables exploitation checking for 300000 ms, five minutes.
                            setExploitationSuspended(!success, 300000);
                        }
                    }
                }
            };

            IntentFilter verificationIntent = new IntentFilter();
            verificationIntent.addAction("telteno.CustomBroadcastIntent.password_verification_success");
            verificationIntent.addAction("telteno.CustomBroadcastIntent.password_verification_fail");

            if (Build.VERSION.SDK_INT >= 26) {
                context.registerReceiver(passwordResultReceiver, verificationIntent, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(passwordResultReceiver, verificationIntent);
            }

            screenReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();

                    // suppress is true on unlock, or on screen-on without the keyguard showing;
                    // screen-off gives false.
                    boolean suppress =
                        action.equals(Intent.ACTION_USER_PRESENT) ||
                            (action.equals(Intent.ACTION_SCREEN_ON) &&
                                !keyguardManager.inKeyguardRestrictedInputMode());

                    synchronized (interceptors) {
                        // Only the first interceptor in key order with a pending task is
                        // dispatched per broadcast.
                        Iterator i = interceptors.keySet().iterator();
                        while (i.hasNext()) {
                            IActivityInterceptor interceptor =
                                    (IActivityInterceptor)interceptors.get(i.next());
                            TaskInfo task_info = interceptor.pollTask(suppress);
                            if (task_info != null) {
                                dispatchToListeners(interceptor, task_info);
                                break;
                            }
                        }
                    }
                }
            };

            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_USER_PRESENT);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);

            context.registerReceiver(screenReceiver, filter);
        }
    }

    public final void stop()
    {
        synchronized (lock) {
            // A stop while not monitoring leaves the receivers untouched.
            if (!monitor.isMonitoring()) return;
            monitor.stopMonitoring();

            unregisterReceivers();
        }
    }

    /**
     * Does nothing without an exploitation blocker. true redirects its pending task. false drops
     * the pending task and, for a positive interval, sets the static skipCheck and hands the
     * blocker's function disabler the interval and an EnableProc.
     */
    public final void setExploitationSuspended(boolean setting, int interval)
    {
        synchronized (interceptors) {
            ExploitationBlocker ex =
                    (ExploitationBlocker)interceptors.get(3);

            if (ex != null) {
                if (setting) {
                    ex.redirectPendingTask();
                }
                else {
                    synchronized (ex) {
                        if (ex.pendingTask != null) ex.pendingTask = null;
                    }

                    if (interval > 0) {
                        ExploitationBlocker.skipCheck = true;
                        ex.functionDisabler.disableFor(interval, ex.new EnableProc());
                    }
                }
            }
        }
    }

    /**
     * Acts only on the interceptor at key 2. A null name refreshes its blocked apps; a name
     * matching its recorded blocked package relaunches the recorded intent, ignoring any failure
     * to start it.
     */
    public final void onPackageUnlocked(String which)
    {
        synchronized (interceptors) {
            ApplicationBlocker ab =
                    (ApplicationBlocker)interceptors.get(2);

            if (ab != null) {
                if (which == null) ab.refreshBlockedApps();
                if (which != null) {
                    Context context = this.context;

                    if (ab.blockedData != null &&
                            ab.blockedData.intent != null &&
                            ab.blockedData.packageName != null &&
                            ab.blockedData.packageName.equals(which)) {
                        try { context.startActivity(ab.blockedData.intent); }
                        catch (Exception e) { }
                    }
                }
            }
        }
    }

    // sending results to remote listeners
    @Override
    public final void onTaskChanged(TaskInfo task)
    {
        // A null task is ignored.
        if (task == null) return;

        synchronized (interceptors) {
            // The first interceptor in ascending key order that intercepts the task is the only
            // one that notifies listeners.
            Iterator<IActivityInterceptor> i = interceptors.values().iterator();
            while (i.hasNext()) {
                IActivityInterceptor interceptor = i.next();
                if (interceptor.interceptTask(task)) {
                    dispatchToListeners(interceptor, task);
                    break;
                }
            }
        }
    }

    //region Private
    //-------------------------------------------------------------------------

    private void unregisterReceivers() {
        // Each receiver is unregistered only if present and then nulled, so repeated calls do not
        // unregister twice.
        if (passwordResultReceiver != null) {
            context.unregisterReceiver(passwordResultReceiver);
            passwordResultReceiver = null;
        }

        if (screenReceiver != null) {
            context.unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
    }

    private IActivityMonitor createMonitor()
    {
        boolean accessibilitySvcActive = FsAccessibility.hasAccessibilitySupport(context)
                && FsAccessibility.readAccessibilityFlag(context);

        // The accessibility-based monitor is used only when support exists and the flag is
        // written; otherwise ActivityMonitor.
        return accessibilitySvcActive
                ? new FsAccessibilityActivityMonitor(context)
                : new ActivityMonitor(context);
    }

    private void dispatchToListeners(IActivityInterceptor interceptor, TaskInfo taskInfo)
    {
        synchronized (listeners) {
            // beginBroadcast and finishBroadcast must pair and cannot nest, hence the lock. Items
            // are walked from index cnt-1 down to 0, and each interceptor chooses which callback a
            // listener receives.
            int cnt = listeners.beginBroadcast();
            while (cnt > 0) {
                IActivityInterceptionListener l = listeners.getBroadcastItem(--cnt);
                interceptor.notifyInterceptionListener(l, taskInfo);
            }
            listeners.finishBroadcast();
        }
    }
    //-------------------------------------------------------------------------
    //endregion
}

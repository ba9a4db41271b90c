/*
 * Intercepts tasks whose top activity belongs to an installed web browser and reroutes them to the
 * in-app BrowserActivity. The constructor builds the browser list from a package-manager query and
 * registers a receiver that rebuilds that list whenever packages are added, replaced or removed.
 * interceptTask asks isBrowser about the task's top activity. On a match it calls
 * Utility.killBackgroundProcess for that package and Utility.startHomeActivity, recovers the
 * task's base intent from recent tasks on SDK 16 to 19, and starts BrowserActivity in a new task
 * with that intent and an "enforced" extra. pollTask never yields a task.
 */
package com.telteno.activitymonitor;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;

import com.telteno.browser.BrowserActivity;
import com.telteno.common.DeviceInformation;
import com.telteno.common.Utility;

import java.util.List;

/**
 *  Enforces secure browser.
 *
 */
public class SecureBrowserEnforcer implements IActivityInterceptor {

    public SecureBrowserEnforcer(Context ctx) {
        context = ctx.getApplicationContext();
        // The initial browser list is built before the receiver is registered, so isBrowser has a
        // list to scan from the first call.
        resolveInfos = queryBrowsers(context);

        // Refresh the list of installed browsers whenever packages change
        packageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                synchronized (resolveInfos) {
                    // The whole list is replaced with a fresh query rather than edited in place,
                    // using the broadcast's context.
                    resolveInfos = queryBrowsers(ctx);
                }
            }

        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a "package:" data URI, so without this scheme the filter would
        // match none of the three actions.
        filter.addDataScheme("package");
        context.registerReceiver(packageReceiver, filter);

        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        packageName = context.getPackageName();
    }

    @Override
    public final boolean interceptTask(TaskInfo task) {
        if (isBrowser(task.topActivity)) {
            Utility.killBackgroundProcess(context, task.topActivity.getPackageName());
            Utility.startHomeActivity(context);
            // An id of -1 is TaskInfo's default and means no task id is known, so there is nothing
            // to match in recent tasks; the lookup runs only on SDK 16 to 19.
            if (task.id != -1 &&
                DeviceInformation.getSdkVersion() >= 16 && DeviceInformation.getSdkVersion() < 20) {
                // Look up the base intent of the intercepted task among the recent tasks
                List<ActivityManager.RecentTaskInfo> infos = activityManager.getRecentTasks(6, ActivityManager.RECENT_WITH_EXCLUDED);
                // Only the six most recent tasks are scanned; if none has the same id, task.intent
                // keeps whatever value it already had.
                for (ActivityManager.RecentTaskInfo info : infos) {
                    if (info.id == task.id) {
                        task.intent = info.baseIntent;
                        break;
                    }
                }
            }
            Intent intent;
            // With no known intent, a generic browsable VIEW intent without data is sent instead.
            if (task.intent == null) {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
            } else {
                // Copying the intercepted intent carries its action, data and extras over; the
                // component is overwritten below so it always opens BrowserActivity.
                intent = new Intent(task.intent);
            }
            intent.putExtra("enforced", true);

            // The context is the application context, not an activity, so starting an activity
            // from it requires NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(new ComponentName(context, BrowserActivity.class));
            context.startActivity(intent);
            // Returning true tells the caller the task has been handled.
            return true;
        }
        return false;
    }

    @Override
    public final TaskInfo pollTask(boolean foreground) {
        return null;
    }

    @Override
    public final void notifyInterceptionListener(IActivityInterceptionListener listener, TaskInfo task) {
        try {
            // The listener call can throw RemoteException; it is caught here, so a failed
            // notification does not undo the interception.
            listener.onPackageChanged(task.topActivity.getPackageName());
        } catch (RemoteException e) {

        }
    }

    /**
     * Detects whether given component is one of the installed browsers
     * @param componentName the topmost activity component name
     * @return true if topmost activity is a browser
     */
    private boolean isBrowser(ComponentName componentName) {
        // A task with no top activity is never treated as a browser.
        if (componentName == null) {
            return false;
        }

        String pkgName = componentName.getPackageName();
        boolean isMyApp = packageName.equals(pkgName);
        boolean grantAccess = false;
        // Before Lollipop, a foreign component is also exempt when the top running task belongs to
        // this app; from Lollipop on, only this app's own components are exempt.
        if (!isMyApp && DeviceInformation.getSdkVersion() < Build.VERSION_CODES.LOLLIPOP) {
            List<ActivityManager.RunningTaskInfo> list = activityManager.getRunningTasks(1);
            if (!list.isEmpty()) {
                ActivityManager.RunningTaskInfo info = list.get(0);
                if (info.id != -1) {
                    String topRunningActivity = info.topActivity.getPackageName();
                    grantAccess = topRunningActivity.equals(packageName);
                }
            }
        }
        if (isMyApp || grantAccess) {
            return false;
        }

        synchronized (resolveInfos) {
            // Either the package or the activity class name matching any resolved browser is
            // enough to count as a browser.
            for (ResolveInfo info : resolveInfos) {
                if (info.activityInfo.packageName.equals(componentName.getPackageName()) ||
                    info.activityInfo.name.equals(componentName.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static List<ResolveInfo> queryBrowsers(Context ctx) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // A sample http URI restricts the query to activities that handle web links.
        intent.setData(Uri.parse("http://www.vendor.example"));
        PackageManager manager = ctx.getPackageManager();
        int MATCH_BROWSER = 0x00010000;
        return manager.queryIntentActivities(intent, MATCH_BROWSER);
    }

    /**
     * Application context, so the enforcer does not hold on to the context passed to the
     * constructor.
     */
    final Context                         context;
    private final String                  packageName;
    private final ActivityManager         activityManager;
    /**
     * Replaced as a whole by the package receiver and scanned by isBrowser.
     */
    List<ResolveInfo>           resolveInfos;
    BroadcastReceiver           packageReceiver;


}

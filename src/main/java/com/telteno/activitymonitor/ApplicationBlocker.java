package com.telteno.activitymonitor;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

/**
 * Intercepts every task whose application isAllowed refuses, and remembers the last one so it can
 * be started again once the password is given.
 */
public abstract class ApplicationBlocker implements IActivityInterceptor {

    static class BlockedData {
        Intent intent;
        String packageName;
    }

    protected final Context context;
    BlockedData blockedData;

    public ApplicationBlocker(Context ctx) {
        context = ctx;
    }

    protected abstract boolean isAllowed(TaskInfo task);

    @Override
    public boolean interceptTask(TaskInfo task) {
        if (task == null || task.topActivity == null || isAllowed(task)) {
            return false;
        }
        BlockedData data = new BlockedData();
        data.packageName = task.topActivity.getPackageName();
        data.intent = task.intent != null
                ? new Intent(task.intent)
                : context.getPackageManager().getLaunchIntentForPackage(data.packageName);
        if (data.intent != null) {
            data.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        blockedData = data;
        return true;
    }

    @Override
    public void notifyInterceptionListener(IActivityInterceptionListener listener, TaskInfo task) {
        try {
            listener.onAppBlocked(task);
        } catch (RemoteException e) {
        }
    }

    /**
     * Forgets the remembered blocked application.
     */
    public void refreshBlockedApps() {
        blockedData = null;
    }
}

/*
 * Receives scan status callbacks through an AIDL stub, counts infections, sends tracking events
 * and closes out a scan. infectionCount is shared between callbacks: onProgress and every
 * onCountUpdated reset it, and onInfectionFound raises it. When onCountUpdated sees a nonzero
 * count, it posts a message chosen by scan type to a main-looper handler. handleMessage then
 * clears the scanning flag, shows a notification and may open MainActivity. With no infections,
 * scan type 1 starts an InstallScanPackageResolver instead.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.telteno.common.NotificationHandler;
import com.telteno.core.FClock;
import com.telteno.core.Ntp;
import com.telteno.core.RuntimeEngine;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ufo.IScanStatusCallback;
import com.telteno.ufo.Infection;

import java.util.Date;

public class ScanEventHandler extends IScanStatusCallback.Stub implements Handler.Callback {

    private static final int ON_INFECTIONS_DETECTED  = 0;
    private static final int ON_UNINSTALL_DETECTED   = 1;
    private static final int ON_CLEANUP_DETECTED     = 2;
    private static final int ON_SCAN_FINISHED        = 3;
    private static final int ON_SCAN_CANCELLED       = 4;
    private static final int ON_UNINSTALL_CONFIRMED  = 5;

    /**
     * Uses the main looper, so message handling, which starts activities and shows toasts, runs on
     * the main thread whatever thread delivers the callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), this);

    private final NotificationHandler notificationHandler = new NotificationHandler(MobileSecurityApplication.getInstance());

    private int infectionCount;

    @Override
    public final void onStateChanged(final int state, final long context) {
    }

    @Override
    public final void onProgress(final int scanType, final long context) {
        // Progress resets the count, so infections counted before a progress callback are
        // forgotten.
        infectionCount = 0;

        switch (scanType) {
        // Type 5 falls through and is tracked like types 1, 2 and 7; other types send nothing.
        case 5:
            RuntimeEngine.getInstance().getScanStateHandler().isScanRunning();
            // FALL THROUGH

        case 1:
        case 2:
        case 7:
            TrackingHelper.getInstance().track(8, "on-demand");
            break;
        default:
            break;
        }
    }

    @Override
    public final void onFileStarted(final String path, final long context) {
    }

    @Override
    public final void onFileResult(final String path, final int result, final long context) {
    }

    @Override
    public final void onFileScanned(final String path, final int result, final long context) {
    }

    @Override
    public final void onCountUpdated(final int scanType, final int count, final long context) {
        // The last scan date is updated only for scan types 5 and 7, and only when count is
        // exactly 2.
        if (((5 == scanType)
                || (7 == scanType))
                && (2 == count)) {
            // Update the last scan date.
            FClock fClock = FClock.getInstance();
            // Check if the SyncedTime has been set, if yes use it, if no then use Ntp time.
            Date d = (fClock.fixedTime == -1000) ? Ntp.getInstance(MobileSecurityApplication.getInstance()).getCurrentDate() : new Date(fClock.fixedTime);
            ApplicationSettings.getInstance().setLastScanDate(d);
        }
        // Messages are posted only when infections were counted since the last reset. Example:
        // type 2 with three infections posts ON_CLEANUP_DETECTED, while type 3 posts nothing.
        if (infectionCount > 0) {
            switch (scanType) {
            case 5:
                handler.sendMessage(handler.obtainMessage(ON_SCAN_FINISHED));
                break;

            case 2:
                handler.sendMessage(handler.obtainMessage(ON_CLEANUP_DETECTED));
                break;

            case 7:
                handler.sendMessage(handler.obtainMessage(ON_UNINSTALL_DETECTED));
                break;

            case 1:
                handler.sendMessage(handler.obtainMessage(ON_INFECTIONS_DETECTED));
                break;

            case 6:
                handler.sendMessage(handler.obtainMessage(ON_SCAN_CANCELLED));
                break;

            default:
                break;
            }
        } else if (1 == scanType) {
            new InstallScanPackageResolver(handler, context).start();
        }
        // Reset so the next update counts from zero.
        infectionCount = 0;
    }

    @Override
    public final void onInfectionFound(final Infection infection, final long context) {
        // Counted even when infection is null. Only non-null ones are tracked: status 2 as event
        // 14 and any other status as 13, labelled with the hash.
        infectionCount++;
        if (infection != null) {
            int eventType = infection.status == 2 ? 14 : 13;
            String hash = infection.hash;
            TrackingHelper.getInstance().track(eventType, hash);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.os.Handler.Callback#handleMessage(android.os.Message)
     */
    @Override
    public boolean handleMessage(final Message msg) {
        switch (msg.what) {
        // These four messages always open the main activity.
        case ON_INFECTIONS_DETECTED:
        case ON_UNINSTALL_DETECTED:
        case ON_CLEANUP_DETECTED:
        case ON_SCAN_CANCELLED:
            finishScanAndOpenMain(true);
            break;

        case ON_SCAN_FINISHED: {
            RuntimeEngine runtimeEngine = RuntimeEngine.getInstance();
            ScanStateHandler scanStateHandler = runtimeEngine.getScanStateHandler();
            // Without a scan manager the state is forced to IDLE, so the main activity opens;
            // otherwise it opens only if the state is already IDLE.
            if (null == ScanStateHandler.getScanManager()) {
                scanStateHandler.state = ScanStateHandler.ScanningState.IDLE;
            }
            finishScanAndOpenMain(scanStateHandler.state == ScanStateHandler.ScanningState.IDLE);
        }
            break;

        case ON_UNINSTALL_CONFIRMED: {
            // obj carries a package name; a null or empty name shows no toast.
            String packageName = (String) msg.obj;

            if (!TextUtils.isEmpty(packageName)) {
                Bundle parameters = new Bundle();
                parameters.putString("arg.package.name", packageName);
                new FsmsToastSafeApp(parameters).show();
            }
        }
            break;

        default:
            return false;
        }
        return true;
    }

    private void finishScanAndOpenMain(final boolean openMain) {
        // Always clears the scanning flag and shows notification -5, whether or not the main
        // activity opens.
        ApplicationSettings.getInstance().setScanning(false);
        notificationHandler.show(-5);

        if (openMain) {
            Context context = MobileSecurityApplication.getInstance();
            Intent activityIntent = new Intent(context, MainActivity.class);
            activityIntent.putExtra("intent_show_infections", true);
            // NEW_TASK is required because the activity is started from the application context
            // rather than from an activity.
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            context.startActivity(activityIntent);
        }
    }
}

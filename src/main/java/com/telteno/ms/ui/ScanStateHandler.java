/*
 * Follows an antivirus scan run through an IScanManager and turns its callbacks into a small state
 * machine on the main thread. Service callbacks are copied into messages for a main-looper
 * Handler, and handleMessage updates the counters and ScanningState. A manual start moves IDLE to
 * MANUAL_SCAN_STARTED, the 5 percent report moves it to SCANNING_FILES, and the count update moves
 * it to FINISHED. While scanning, a ScanStatusPoller thread posts a poll message every 350 ms, and
 * pollProgress decides whether the ScanProgressHandler redraws. A job found in the jobs provider
 * is resumed through the same messages.
 */
package com.telteno.ms.ui;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.Fragment;

import com.telteno.antivirus.AvFeature;
import com.telteno.antivirus.InfectionManager;
import com.telteno.common.NotificationHandler;
import com.telteno.core.RuntimeEngine;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ufo.IScanManager;
import com.telteno.ufo.IScanStatusCallback;
import com.telteno.ufo.Infection;

import java.io.File;
import java.lang.ref.WeakReference;

public class ScanStateHandler implements Handler.Callback {
    private static final int NO_MESSAGE = -1;
    private static final int MSG_POLL_PROGRESS = 500;
    private static final int MSG_START_MANUAL_SCAN = 501;
    private static final int MSG_STOP_SCAN = 502;
    private static final int MSG_POLLER_STOPPED = 503;
    private static final int MSG_SCAN_STARTED = 504;
    private static final int MSG_SCAN_FINISHED = 505;
    private static final int MSG_INFECTION_FOUND = 506;
    private static final int MSG_FILE_COUNT = 507;
    private static final int MSG_FILE_PATH = 508;
    private static final int MSG_FILE_PROCESSED = 509;
    private static final int MSG_RESUME_SCAN = 510;
    /**
     * Written both by handleMessage and by synchronized methods such as isScanRunning; volatile
     * makes each write visible across threads.
     */
    volatile ScanningState state;
    int processedFiles;
    /**
     * Stays at -1 until pollProgress or the poller's stop computes it from totalFiles.
     */
    int progressMax;
    boolean stopRequested;
    /**
     * Starts true and is reset to true; the finish notification is only built when it is false.
     */
    boolean notificationsAllowed;
    int totalFiles;
    /**
     * Set from each file-started callback to the file the scanner is working on; non-null starts
     * the stuck-file timer in pollProgress.
     */
    Uri infectedFileUri;
    final Handler handler;
    ScanProgressHandler progressHandler = null;
    private final Uri jobsUri;
    private final ScanStatusPoller poller;
    /**
     * These methods run on the service's binder threads, so each one only posts a message and
     * leaves all state changes to handleMessage on the main looper.
     */
    private final IScanStatusCallback.Stub scanCallback = new IScanStatusCallback.Stub() {

        @Override
        public final void onStateChanged(final int totalFiles, final long jobId) {
            handler.sendMessage(handler.
                    obtainMessage(MSG_FILE_COUNT, new CallbackData(jobId, 0 /* not used */, 0 /* not used */,
                            totalFiles, null /* not used */)));
        }

        @Override
        public final void onInfectionFound(final Infection arg0, final long jobId) {
            handler.sendEmptyMessage(MSG_INFECTION_FOUND);
        }

        @Override
        public final void onFileStarted(final String pathToFile, final long jobId) {
            handler.sendMessage(handler.
                    obtainMessage(MSG_FILE_PATH, new CallbackData(jobId, 0 /* not used */, 0 /* not used */,
                            0 /* not used */, pathToFile)));
        }

        @Override
        public final void onFileResult(final String arg0, final int arg1, final long jobId) {
            handler.sendMessage(handler.obtainMessage(MSG_FILE_PROCESSED));
        }

        @Override
        public final void onProgress(final int percentage, final long jobId) {
            // Only the exact 5 percent report signals that file scanning has begun; every other
            // percentage is dropped.
            if (5 == percentage) {
                handler.sendEmptyMessage(MSG_SCAN_STARTED);
            }
        }

        @Override
        public final void onFileScanned(final String arg0, final int arg1, final long jobId) {
            // NOT USED
        }

        @Override
        public final void onCountUpdated(final int scannedFiles, final int infectedFiles, final long jobId) {
            // The count update is treated as the end of the scan and carries the job id that
            // MSG_SCAN_FINISHED checks.
            handler.sendMessage(handler.
                    obtainMessage(MSG_SCAN_FINISHED, new CallbackData(jobId, scannedFiles, infectedFiles,
                            0 /* not used */, null /* not used */)));
        }
    };
    private int lastInfectionCount;
    private int infectionCount;
    private int lastProcessedFiles;
    /**
     * Time of the last counter change, used to tell when a scan has stayed on one file for more
     * than ten seconds.
     */
    private long lastUpdateLimit;
    private boolean infectedFileStuck;
    private long jobId;
    private WeakReference<MainActivity> activityRef = new WeakReference<MainActivity>(null);

    public ScanStateHandler() {
        processedFiles = 0;
        infectionCount = 0;
        lastProcessedFiles = 0;
        lastInfectionCount = 0;
        progressMax = -1;
        stopRequested = false;
        notificationsAllowed = true;
        infectedFileUri = null;
        lastUpdateLimit = 0;
        infectedFileStuck = false;
        jobId = -1;
        activityRef = new WeakReference<MainActivity>(null);
        state = ScanningState.IDLE;
        // Bound to the main looper, so handleMessage and the view updates it triggers run on the
        // UI thread.
        handler = new Handler(Looper.getMainLooper(), this);
        poller = new ScanStatusPoller();
        this.progressHandler = new ScanProgressHandler(this);
        // Provider address of this package's scan jobs, queried by loadLastJob.
        this.jobsUri =
                Uri.parse("content://" + MobileSecurityApplication.getInstance().getPackageName() +
                        ".ScanContentProvider/jobs");
    }

    public final synchronized void refreshActivity() {
        final MainActivity activity = this.activityRef.get();
        if (activity != null) {
            // Asks the attached activity, if there is one, to refresh; the message code belongs to
            // the activity's own handler.
            activity.handler.sendEmptyMessage(7004);
        }
    }

    public final synchronized boolean isScanRunning() {
        // Without a scan manager the state is forced to IDLE; otherwise hasActiveScan decides,
        // which may load and resume a stored job.
        final IScanManager scanManager = getScanManager();
        if (null == scanManager) {
            state = ScanningState.IDLE;
        }
        else if (hasActiveScan()) {
            return true;
        }
        return false;
    }

    public final Class<? extends Fragment> getCurrentFragmentClass() {
        // A requested stop is shown as finished even before the finish callback arrives.
        if (stopRequested) {
            state = ScanningState.FINISHED;
        }
        switch (state) {
            // An unexpected state falls through to the idle screen.
            default:
            case IDLE: {
                return AntiVirusFragmentIdle.class;
            }
            case SCANNING_FILES:
            case MANUAL_SCAN_STARTED: {
                return AntiVirusBaseFragmentScanning.class;
            }
            case FINISHED: {
                final InfectionManager infMngr = RuntimeEngine.getInstance().infectionManager;
                // Suspect files count too, so a scan that found only suspects still opens the
                // infections screen.
                if (infMngr.infectedCount + infMngr.suspectCount > 0) {
                    return AntiVirusFragmentInfections.class;
                }
                return AntiVirusFragmentFinished.class;
            }
        }
    }

    static IScanManager getScanManager() {
        final AvFeature av = RuntimeEngine.getInstance().avFeature;
        if (av != null) {
            return av.getScanManager();
        }
        return null;
    }

    /**
     * Attaching always replaces the reference, but detaching only clears it when the given
     * activity is the stored one. For example, an old activity detaching after a new one has
     * attached leaves the new one in place.
     */
    final void setActivity(final boolean add, final MainActivity activity) {
        final boolean isThisActivity = activity == this.activityRef.get();
        if ((add || isThisActivity)) {
            this.activityRef = new WeakReference<MainActivity>(add ? activity : null);
        }
    }

    final boolean hasActiveScan() {
        // A known running scan returns without a query; otherwise the provider is asked, and a
        // found job switches the state and posts MSG_RESUME_SCAN.
        if ((state == ScanningState.MANUAL_SCAN_STARTED || state == ScanningState.SCANNING_FILES)) {
            return true;
        }
        return this.loadLastJob();
    }

    private boolean loadLastJob() {
        boolean jobFound = false;

        // Selects the newest row whose c2 column equals 1; the sort string also carries LIMIT 1.
        // Values are read by index below, so the projection order matters.
        final String[] PROJECTION = { "c1", "c8", "c6", "c7", "_id" };
        final String SELECTION = "c2 = ?";
        final String[] SELECTION_ARGS = { Integer.toString(1) };
        final String SORT_ORDER = "_id DESC LIMIT 1";

        final MobileSecurityApplication app = MobileSecurityApplication.getInstance();
        final ContentResolver resolver = app.getContentResolver();

        Cursor jobInfo = null;

        jobInfo = resolver.query(jobsUri, PROJECTION, SELECTION, SELECTION_ARGS, SORT_ORDER);

        if (jobInfo != null) {
            if (jobInfo.moveToFirst()) {
                jobFound = true;

                // the first column is read but not used
                jobInfo.getInt(0);

                // Indexes 1 to 4 map to c8, c6, c7 and _id in the projection.
                totalFiles = jobInfo.getInt(1);
                processedFiles = jobInfo.getInt(2);
                infectionCount = jobInfo.getInt(3);
                if (this.infectionCount > 0) {
                    ApplicationSettings.getInstance().setInfectionsFound(true);
                }
                jobId = jobInfo.getLong(4);

                // Set before the resume message is handled, so hasActiveScan answers true without
                // another query in the meantime.
                state = ScanningState.SCANNING_FILES;

                final int MSG_RESUME_SCAN = ScanStateHandler.MSG_RESUME_SCAN;
                // Posted rather than handled inline, so the resume runs later on the main looper
                // after this call returns.
                handler.sendEmptyMessage(MSG_RESUME_SCAN);
            }
            jobInfo.close();
        }

        return jobFound;
    }

    /**
     * Returns every scan counter to its constructor value except totalFiles; the activity
     * reference and the poller are left as they are.
     */
    final void resetState() {
        state = ScanningState.IDLE;
        progressMax = -1;
        processedFiles = 0;
        infectionCount = 0;
        stopRequested = false;
        notificationsAllowed = true;
        lastInfectionCount = 0;
        lastProcessedFiles = 0;
        infectedFileUri = null;
        lastUpdateLimit = 0;
        infectedFileStuck = false;
        jobId = -1;
    }

    private synchronized boolean pollProgress() {
        final IScanManager scanManager = getScanManager();
        if (null != scanManager) {
            // Adds one percent of headroom, truncated to int; for example, 200 files gives 202 and
            // 150 files gives 151. The bar therefore only fills when updateProgress switches to
            // progressMax.
            progressMax = (int) (totalFiles * 1.01F);
            // Any change in the processed or infected counts requests a redraw and restarts the
            // timer.
            if (processedFiles != lastProcessedFiles || infectionCount != lastInfectionCount) {
                lastProcessedFiles = processedFiles;
                lastInfectionCount = infectionCount;

                infectedFileStuck = false;
                lastUpdateLimit = System.currentTimeMillis();
                return true;
            } else {
                if (infectedFileUri != null) {
                    final long delay = System.currentTimeMillis() - lastUpdateLimit;

                    // Assigns the new stuck flag and compares it with the old one in a single
                    // step, so a redraw is requested only when the flag flips. For example, a last
                    // change at 0 ms and a poll at 10350 ms flips it to true once, and later polls
                    // return false until a count changes.
                    if (infectedFileStuck != (infectedFileStuck = delay > 10000L)) {
                        return true;
                    }
                } else {
                    // While no file is known, the timer keeps moving, so the ten seconds count
                    // only from when a file has been reported.
                    lastUpdateLimit = System.currentTimeMillis();
                }
            }
        }
        else {
            // With no scan manager the scan is treated as gone.
            state = ScanningState.IDLE;
        }
        return false;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returning false for unknown codes lets the Handler fall back to its own handleMessage.
        boolean processed = true;

        switch (msg.what) {
            case ScanStateHandler.MSG_START_MANUAL_SCAN: {
                // Clears the counters of any earlier scan and draws the zeroed view before the
                // scan manager is contacted.
                resetState();
                lastUpdateLimit = System.currentTimeMillis();
                progressHandler.updateProgress(false);

                final IScanManager scanManager = getScanManager();

                if (scanManager != null) {
                    try {
                        state = ScanningState.MANUAL_SCAN_STARTED;

                        scanManager.registerScanCallback(scanCallback);

                        // The job id is taken from this call's return value; MSG_STOP_SCAN and
                        // MSG_SCAN_FINISHED both test it against -1.
                        jobId = scanManager.getRemainingTime(false);

                        // track scan started event
                        TrackingHelper.getInstance().trackEvent(8, "manual");

                        refreshActivity();

                        // Breaking here skips the fallback to IDLE, which is reached by a
                        // RemoteException or a missing scan manager.
                        break;
                    } catch (RemoteException e) {}
                }
                state = ScanningState.IDLE;
                break;
            }

            case ScanStateHandler.MSG_STOP_SCAN: {
                // A stop is only sent once a job id is known; stopRequested is set even if the
                // remote call fails, so the finished screen is chosen.
                if (jobId != -1) {
                    try {
                        final IScanManager scanManager = getScanManager();

                        if (scanManager != null) {
                            scanManager.stopScanning();
                        }
                    } catch (final RemoteException exc) {}
                    stopRequested = true;
                }
                break;
            }

            case ScanStateHandler.MSG_POLL_PROGRESS: {
                if (pollProgress()) {
                    // The stuck flag decides whether the current file name is shown.
                    progressHandler.updateProgress(infectedFileStuck);
                }
            }
            break;

            case ScanStateHandler.MSG_POLLER_STOPPED: {
                progressHandler.setProgressVisible(false);
            }
            break;

            case ScanStateHandler.MSG_SCAN_STARTED: {
                state = ScanningState.SCANNING_FILES;

                // start does nothing while the poller already runs, so a repeated 5 percent report
                // does not start another thread.
                poller.start(handler);
            } break;

            case ScanStateHandler.MSG_SCAN_FINISHED: {
                final CallbackData data = (CallbackData) msg.obj;
                if (null != data) {
                    // Ignores reports without a job id, and repeats once FINISHED unless a stop
                    // was requested. Stopping the poller also unregisters the callback and hides
                    // the bars.
                    if (data.jobId != -1 && (state != ScanningState.FINISHED || stopRequested)) {
                        poller.stop();
                        state = ScanningState.FINISHED;
                        refreshActivity();
                        if (!notificationsAllowed && infectionCount > 0) {
                            final NotificationHandler notificationHandler = new NotificationHandler(
                                    MobileSecurityApplication.getInstance());
                            notificationHandler.show(-5);
                        }
                    }
                }
            } break;

            case ScanStateHandler.MSG_INFECTION_FOUND: {
                ++infectionCount;
                // Only the first infection of a scan writes the setting.
                if (1 == infectionCount) {
                    ApplicationSettings.getInstance().setInfectionsFound(true);
                }
            }
            break;

            case ScanStateHandler.MSG_FILE_COUNT: {
                final CallbackData data = (CallbackData) msg.obj;
                if (null != data) {
                    totalFiles = data.totalFiles;
                }
            }
            break;

            case ScanStateHandler.MSG_FILE_PATH: {
                final CallbackData data = (CallbackData) msg.obj;
                if (null != data) {
                    // Keeps the started file as a file Uri; its presence lets pollProgress start
                    // the stuck timer.
                    infectedFileUri = Uri.fromFile(new File(data.filePath));
                }
            }
            break;

            case ScanStateHandler.MSG_FILE_PROCESSED: {
                ++processedFiles;
            }
            break;

            // Works like the manual start, but it keeps the counters loaded by loadLastJob and
            // starts the poller at once instead of waiting for the 5 percent report.
            case ScanStateHandler.MSG_RESUME_SCAN: {
                lastUpdateLimit = System.currentTimeMillis();
                progressHandler.updateProgress(false);

                final IScanManager scanManager = getScanManager();

                if (scanManager != null) {
                    try {
                        state = ScanningState.SCANNING_FILES;

                        scanManager.registerScanCallback(scanCallback);

                        poller.start(handler);

                        refreshActivity();

                        break;
                    } catch (final RemoteException exc) {}
                }
                state = ScanningState.IDLE;
            }
            break;

            default: {
                processed = false;
            }
        }

        return processed;
    }

    enum ScanningState {
        IDLE, MANUAL_SCAN_STARTED, SCANNING_FILES, FINISHED,
    }

    /**
     * Ticks on a dedicated HandlerThread and posts MSG_POLL_PROGRESS to the main handler for as
     * long as running is true.
     */
    final class ScanStatusPoller implements Runnable {
        private ScanStateHandler owner;
        private HandlerThread pollThread;
        private Handler pollHandler;
        private Handler callbackHandler;
        private volatile boolean running;

        private ScanStatusPoller() {
            owner = ScanStateHandler.this;
            running = false;
        }

        @Override
        public final synchronized void run() {
            if (pollHandler != null && pollThread != null) {

                if (running) {
                    if (callbackHandler != null) {
                        callbackHandler.sendEmptyMessage(ScanStateHandler.MSG_POLL_PROGRESS);
                    }

                    if (pollHandler != null) {
                        pollHandler.postDelayed(this, 350L);
                    }
                }

            }
        }

        /**
         * Each start creates a fresh HandlerThread, because stop quits and drops the previous one.
         */
        final synchronized void start(final Handler handler) {
            if (!running) {
                callbackHandler = handler;

                running = true;

                pollThread = new HandlerThread("poll scan progress");
                pollThread.start();
                pollHandler = new Handler(pollThread.getLooper());

                pollHandler.post(this);
            }
        }

        /**
         * Clears running and quits the thread, then recomputes progressMax, unregisters the
         * callback and sends MSG_POLLER_STOPPED to the handler saved by start.
         */
        final synchronized void stop() {
            if (running) {
                running = false;

                pollHandler.removeCallbacksAndMessages(this);

                pollThread.quit();

                pollThread = null;
                pollHandler = null;

                final IScanManager scanManager = getScanManager();
                if (null != scanManager) {
                    owner.progressMax = (int) (owner.totalFiles * 1.01F);

                    try {
                        scanManager.unregisterScanCallback(owner.scanCallback);
                    } catch (final RemoteException exc) {}
                }

                callbackHandler.sendEmptyMessage(ScanStateHandler.MSG_POLLER_STOPPED);

                callbackHandler = null;
            }
        }
    }

    /**
     * Carries callback arguments from a binder thread to handleMessage, which reads jobId,
     * totalFiles and filePath; callers pass 0 or null for the values a message does not use.
     */
    final class CallbackData {
        final long jobId;
        final String filePath;
        final int totalFiles;
        private ScanStateHandler owner;
        private int scannedCount;
        private int infectedCount;
        private Infection infection;

        CallbackData(final long jobId, final int scannedCount, final int infectedCount, final int totalFiles,
                final String filePath) {
            this.owner = ScanStateHandler.this;
            this.jobId = jobId;
            this.scannedCount = scannedCount;
            this.infectedCount = infectedCount;
            this.totalFiles = totalFiles;
            this.filePath = filePath;
            this.infection = null;
        }
    }
}

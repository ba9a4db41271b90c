package com.telteno.ufo.scanner;

import android.os.RemoteCallbackList;

import com.telteno.ufo.Infection;
import com.telteno.ufo.PersistentStorage;
import com.telteno.ufo.ScanManagerImpl;
import com.telteno.ufo.ScanManagerImpl.ScanResultInternal;
import com.telteno.ufo.contentprovider.ContentProviderHelper;
import com.telteno.ufo.doorman.Doorman;
import com.telteno.ufo.doorman.ServiceConnectionParameterFactory;
import com.telteno.ufo.infectionupstream.InfectionUpstreamer;
import com.telteno.ufo.lynx.LynxScan;
import com.telteno.ufo.notifications.NotificationHelper;
import com.telteno.ufo.orsp.OrspReputationChecker;
import com.telteno.ufo.orsp.OrspScan;
import com.telteno.ufo.scanner.AJob.Status;
import com.telteno.ufo.scanner.ScanJob.ScanJobItem;
import com.telteno.ufo.telemetry.FileScanReport;
import com.telteno.ufo.telemetry.TelemetryStorage;
import com.telteno.ufo.util.ReleaseLogger;
import com.telteno.ufo.util.skeletonapk.SkeletonApk;

import java.io.File;
import java.security.cert.CertificateException;

/**
 * This class is used to handle the scanning of the elements
 * 
 */
public class Scanner extends AJobRunner {

    /**
     * boolean signalling the file size limit had been reached
     */
    private boolean sizeLimitExceeded = false;

    /**
     * Total size of files scanned so far
     */
    private long scannedSize;

    /**
     * Handles the statuses of the scan (reporting, logging)
     */
    private final ScanStatusHandler statusHandler;

    /**
     * The LYNX part of the scan
     */
    private final LynxScan lynxScan;

    /**
     * The ORSP part of the scan
     */
    private final OrspScan orspScan;
    
    /**
     * The infection upstreamer
     */
    private final InfectionUpstreamer upstreamer;

    /**
     * Basic constructor that accepts dependencies (ORSP part, LYNX part, content
     * provider helper, upstreamer)
     * 
     * @param handler status handler
     * @param notificationHelper notification helper or null
     * @param lynxScan LYNX component
     * @param orspScan ORSP component
     * @param contentHelper content provider helper
     * @param upstreamer upstreamer
     */
    private Scanner(ScanStatusHandler handler, NotificationHelper notificationHelper, LynxScan lynxScan,
            OrspScan orspScan, ContentProviderHelper contentHelper, InfectionUpstreamer upstreamer) {
        super(notificationHelper, "Scanner", contentHelper);
        this.statusHandler = handler;
        this.lynxScan = lynxScan;
        this.orspScan = orspScan;
        this.upstreamer = upstreamer;
    }

    /**
     * Creates a new scanner instance and initializes it with default parameters
     * 
     * @param scanCallbackList callback list
     * @param notificationHelper notification helper (or null)
     * @param contentHelper content provider helper
     */
    public Scanner(RemoteCallbackList scanCallbackList, NotificationHelper notificationHelper,
            ContentProviderHelper contentHelper) throws CertificateException {
        this(new ScanStatusHandler(scanCallbackList, contentHelper), notificationHelper, new LynxScan(
                ServiceConnectionParameterFactory.createParameters()), new OrspScan(new OrspReputationChecker(
                ServiceConnectionParameterFactory.createParameters())), contentHelper, new InfectionUpstreamer(ScanManagerImpl.getAppContext(),
                ServiceConnectionParameterFactory.createParameters()));
    }

    /**
     * Performs scan for a single item. This is additionally handling the result
     * of scan (reporting, statistics)
     * 
     * @param jobItem item to be scanned
     * @param job job currently running scan.
     * @param isReturningSKA true to scan a skeleton APK built from the item
     * @return scan result of the file
     */
    private ScanResultInternal scanItem(ScanJobItem jobItem, ScanJob job, boolean isReturningSKA) {
        // A missing path is reported as error 101 before any status notification is sent for the
        // item.
        if (jobItem.path == null) {
            statusHandler.onScanError(job, 101);
            return ScanResultInternal.ERROR;
        }

        ScanResultInternal result = ScanResultInternal.UNKNOWN;

        // The skeleton pass rescans an item that the first pass already announced, so the
        // file-started status is sent only once.
        if (!isReturningSKA) {
            if (job != null) {
                job.filePath = jobItem.path;
                statusHandler.dispatchChange(ScanStatusHandler.StatusChange.STATUS_CHANGE_FILE_SCAN_STARTED, job, 0);
            }
        }

        ApkFile fileItem = DecisionEngine.createApkFile(new File(jobItem.path), !jobItem.isPackage);

        // A null from createApkFile is reported and returned as CLEAN without any server query.
        if (fileItem == null) {
            statusHandler.onFileScanned(ScanResultInternal.CLEAN, job);
            return ScanResultInternal.CLEAN;
        }

        // Taken from the original file before a skeleton replaces fileItem, so the log line always
        // shows the original hash.
        String logFileID = fileItem.getSha1();
        if (logFileID == null) logFileID = "sha unknown";

        PersistentStorage storage = PersistentStorage.getInstance();
        
        if (isReturningSKA) {
            // The recipe fetched through LYNX is preferred. The built-in recipe is used only when
            // the fetch returns null.
            String recipe = lynxScan.fetchSkeletonRecipe(storage);
            if (recipe == null) {
                recipe =
                        "{\"APK\": {\"include\": [{\"file\": \"classes.dex\"},{\"file\": \"AndroidManifest.xml\"}, {\"file\": \"resources.arsc\"}, " +
                                "{\"dir\": \"META-INF/\"}, {\"preview\": 150000, \"dir\": \"lib/\"}, {\"dir\": \"res/\", \"preview\": 512}, " +
                                "{\"dir\": \"assets/\", \"preview\": 512}],\"add\": [{\"file\": \"_FS_SKELETON_FILE_\"}]}}";
            }

            File ska = SkeletonApk.createSkeletonApk(fileItem, recipe);

            // Skeleton build failure returns ERROR without notifying statusHandler. executeJob
            // ignores the result of the skeleton pass.
            if (ska == null) {
                return ScanResultInternal.ERROR;
            } else {
                String origSha = fileItem.getSha1();
                long origSize = fileItem.getSize();
                // The skeleton keeps the original SHA-1 and size so that later steps can refer to
                // the source file.
                fileItem = new SkeletonApkFile(ska, origSha, origSize);
            }
        }

        ReleaseLogger.info("Scanning file: " + jobItem.path + " (" + logFileID + ")");

        String packageName = null;
        if (fileItem.getFileType() == ScannableFile.FileType.APK) {
            packageName = ((ApkFile)fileItem).getPackageName();
        }

        boolean accept = true;
        // Unless setting ULSETT_a12 is true, paths under /system/ or /data/app-private/ are
        // reported as UNKNOWN_SKIPPED and never queried.
        if (!PersistentStorage.getInstance().getBoolean("ULSETT_a12")) {
            if (jobItem.path.startsWith("/system/") || jobItem.path.startsWith("/data/app-private/")) {
                accept = false;
            }
        }

        if (!accept) {
            statusHandler.onFileScanned(ScanResultInternal.UNKNOWN_SKIPPED, job);
            return ScanResultInternal.UNKNOWN_SKIPPED;
        }

        final Infection infection = new Infection(jobItem.path, packageName, jobItem.isPackage);

        // Checked under the monitor on this, which is the same lock scheduleScan takes to clear
        // stopRequested.
        synchronized (this) {
            if (isStopRequested() || job.status == Status.CANCELLED) {
                return ScanResultInternal.CANCELLED;
            }
        }

        // create central report
        final RetryHelper retryHelper = job.retryHelper;
        // Foreground jobs are always reported as API_CALL. Background jobs of any type not listed
        // below also keep API_CALL.
        FileScanReport.ScanType scanType = FileScanReport.ScanType.API_CALL;
        if (job.background) {
            switch (job.getJobType()) {
            case 6:
                scanType = FileScanReport.ScanType.IDLE;
                break;
            case 2:
                scanType = FileScanReport.ScanType.MEMCARD_INSERTED;
                break;
            case 1:
                scanType = FileScanReport.ScanType.ON_INSTALL;
                break;
             case 7:
                scanType = FileScanReport.ScanType.BOOT_SCAN;
                break;
            }
        }
        final FileScanReport report = new FileScanReport(scanType);

        // first of all check via ORSP server
        result = orspScan.scan(fileItem, infection, retryHelper, report);

        // add host info from Doorman, if it is used
        final OrspReputationChecker checker = orspScan.checker;
        if (checker.mConnParams instanceof Doorman) {
            ((Doorman) checker.mConnParams).fillReport(report);
        }

        // An ORSP ERROR is reported but still falls through to LYNX. EXPIRED records telemetry
        // here and returns at once, skipping LYNX.
        if (result == ScanResultInternal.ERROR) {
            statusHandler.onScanError(job, 100);
        } else if (result == ScanResultInternal.EXPIRED) {
            statusHandler.onScanError(job, 102);
            TelemetryStorage.getInstance(ScanManagerImpl.getAppContext()).recordFileScan(report);
            // Stop further scans here.
            return result;
        }

        // Initiate LYNX query on unknown files (ORSP attempts failed)
        if (result == ScanResultInternal.UNKNOWN || result == ScanResultInternal.ERROR
                || result == ScanResultInternal.UNKNOWN_PARTIAL || result == ScanResultInternal.AUTHENTICATION_ERROR) {
            // Look at settings which determine scanning is allowed.
            boolean sb = storage.getBoolean("ULSETT_z1");
            // LYNX upload is skipped once an idle scan has exceeded its size limit.
            if (!sb || sizeLimitExceeded) {
                // Reached when setting ULSETT_z1 is off or an earlier item in this job hit the
                // idle size limit. The ORSP result then stands.
                ReleaseLogger.info("sb: false");
            } else {

                // Re-checked because the ORSP query may have taken long enough for a stop or
                // cancel to arrive.
                synchronized (Scanner.this) {
                    if (isStopRequested() || job.status == Status.CANCELLED) {
                        return ScanResultInternal.CANCELLED;
                    }
                }

                // scannedSize is 0 at the start of an idle job (type 6) and -1 for every other job
                // type, as set in executeJob.
                result =
                        lynxScan.scanFile(fileItem, infection, retryHelper, storage.getBoolean("ULSETT_a4"), report,
                                this.scannedSize);

                if (lynxScan.connectionParameters instanceof Doorman) {
                    ((Doorman) lynxScan.connectionParameters).fillReport(report);
                }

                int jobType = job.getJobType();
                long size = lynxScan.idleScanProgress;

                // Only idle jobs accumulate scanned bytes. Other job types keep passing -1.
                if (jobType == 6) {
                    scannedSize += size;
                }

                // These errors are reported here, but the result is still returned. executeJob
                // ends the job on EXPIRED and AUTHENTICATION_ERROR.
                if (result == ScanResultInternal.EXPIRED) {
                    statusHandler.onScanError(job, 102);
                } else if (result == ScanResultInternal.ERROR) {
                    statusHandler.onScanError(job, 100);
                } else if (result == ScanResultInternal.AUTHENTICATION_ERROR) {
                    statusHandler.onScanError(job, 104);
                } else if (result == ScanResultInternal.IDLE_SCAN_SIZE_LIMIT_EXCEEDED) {
                    // Set flag checked at the top to avoid uploading more files.
                    sizeLimitExceeded = true;
                }

            }

        } // of LYNX attempt
        // No telemetry for AUTHENTICATION_ERROR or USE_SKELETON. For USE_SKELETON, the skeleton
        // pass records its own report.
        if (result != ScanResultInternal.AUTHENTICATION_ERROR && result != ScanResultInternal.USE_SKELETON) {
            final TelemetryStorage stats = TelemetryStorage.getInstance(ScanManagerImpl.getAppContext());
            stats.recordFileScan(report);
        }

        // infection occured
        if (result == ScanResultInternal.INFECTED || result == ScanResultInternal.INFECTED_PUA) {
            statusHandler.onInfection(infection, job);
            
            // Upload happens only when an upstreamer was supplied, after the infection has been
            // passed to statusHandler.
            if (upstreamer != null) {
                upstreamer.uploadSample(infection, fileItem);                
            }
        }

        // Report the result of the file to the status handler
        if (result != ScanResultInternal.USE_SKELETON) statusHandler.onFileScanned(result, job);

        // A result obtained while a stop arrived is still reported to statusHandler but returned
        // as CANCELLED, which makes executeJob set 103.
        if (isStopRequested() || job.status == Status.CANCELLED) {
            return ScanResultInternal.CANCELLED;
        }
        return result;
    }

    @Override
    protected final void onJobStart(AJob baseJob) {
        final ScanJob job = (ScanJob) baseJob;
        if (job != null) {
            job.status = Status.IN_PROGRESS;
            statusHandler.dispatchChange(ScanStatusHandler.StatusChange.STATUS_CHANGE_JOB_STARTED, job, 0);
        }
    }

    @Override
    protected final void onJobDone(AJob baseJob) {
        final ScanJob job = (ScanJob) baseJob;
        if (job != null) {
            job.status = Status.COMPLETED;
            // Only result codes 0 and 101 mark the job complete in the content provider. Other
            // codes just get the status notification.
            if (job.resultCode == 0 || job.resultCode == 101) {
                statusHandler.contentProvider.unfilterJobInfections(job);
            }
            statusHandler.dispatchChange(ScanStatusHandler.StatusChange.STATUS_CHANGE_JOB_COMPLETED, job, 0);
        }
        // Update idle scan timestamp if job was idle scan and it was not stopped.
        if (baseJob.getJobType() == 6) {
            // 103 is the cancel code set by executeJob. A cancelled idle scan does not move the
            // ULSETT_z17 timestamp.
            if (baseJob.resultCode != 103) {
                PersistentStorage.getInstance().setLong("ULSETT_z17", System.currentTimeMillis());
            }
        }
    }

    /**
     * Executes on a single job. The purpose is to enumerate files included in
     * jobs and call {@link #scanItem(ScanJobItem, ScanJob, boolean)}
     * for each of them.
     * 
     * @param baseJob job to be executed
     */
    @Override
    protected final void executeJob(AJob baseJob) {
        final ScanJob job = (ScanJob) baseJob;
        // Per-job reset: an idle job starts counting from 0, others use -1, and a previous job's
        // size limit no longer blocks LYNX uploads.
        this.scannedSize = (job.getJobType() == 6) ? 0 : -1;
        this.sizeLimitExceeded = false;

        // A prepare failure is reported with the job's own resultCode, or with 100 when that is
        // still 0.
        if (!job.prepare()) {
            int error = 100;
            if (job.resultCode != 0) {
                error = job.resultCode;
            }
            statusHandler.onScanError(job, error);
            return;
        }
        if (job != null) {
            statusHandler.dispatchChange(ScanStatusHandler.StatusChange.STATUS_CHANGE_FILES_ENUMERATED, job, 0);
        }

        // Exit early if nothing to do
        if (job.totalFiles == 0) {
            // No STATUS_CHANGE_FILE_SCAN_STARTED is sent for an empty job.
            return;
        }

        for (;;) {
            ScanJobItem jobItem = job.nextItem();
            if (jobItem == null) {
                break;
            }
            ScanResultInternal result = scanItem(jobItem, job, false);
            if (result == ScanResultInternal.CANCELLED) {
                job.resultCode = 103;
                break;
            } else if (result == ScanResultInternal.ERROR && job.silent) {
                break;
            } else if (result == ScanResultInternal.EXPIRED) {
                // Stop the rest of the scans if expired/quota exceeded.
                job.resultCode = 102;
                break;
            } else if (result == ScanResultInternal.AUTHENTICATION_ERROR) {
                // Stop the rest of the scans if we have authentication problems
                job.resultCode = 104;
                break;
            }
            // USE_SKELETON triggers a second pass of the same item with a skeleton APK. That
            // pass's result does not affect the loop.
            if(result == ScanResultInternal.USE_SKELETON) {
                scanItem(jobItem, job, true);
            }
            // Set up new retry timer for next item.
            job.retryHelper = new RetryHelper();
        } // of job loop.
    }

    @Override
    protected final void onAbort() {
        // All asynch parts should immediately be stopped here as the job has
        // been aborted.
        final OrspScan orspScan = Scanner.this.orspScan;
        // Cancel flags are set before connections are closed and sleepers interrupted, so code
        // woken by those steps already sees the cancellation.
        orspScan.setCancelled(true);
        synchronized (orspScan) {
            final OrspReputationChecker checker = orspScan.checker;
            synchronized (checker) {
                checker.mCancelled = true;
                synchronized (checker) {
                    if (checker.mPostQuery != null) {
                        synchronized (checker.mPostQuery) {
                            checker.mPostQuery.cancelled = true;
                            if (checker.mPostQuery.connection != null) {
                                checker.mPostQuery.connection.disconnect();
                            }
                        }
                    }
                }
                if (checker.mConnParams != null) {
                    checker.mConnParams.cancel();
                }
            }
            if (orspScan.retryHelper != null) {
                if (orspScan.retryHelper.sleepingThread != null) {
                    // Wakes a thread waiting between ORSP retries instead of letting it sleep out
                    // the delay.
                    orspScan.retryHelper.sleepingThread.interrupt();
                }
            }
        }
        final LynxScan lynxScan = Scanner.this.lynxScan;

        synchronized (lynxScan.query) {
            lynxScan.query.cancelled = true;
            lynxScan.query.disconnect();
        }
        if (lynxScan.retryHelper != null) {
            if (lynxScan.retryHelper.sleepingThread != null) {
                // Wakes a thread waiting between LYNX retries.
                lynxScan.retryHelper.sleepingThread.interrupt();
            }
        }

        if (lynxScan.connectionParameters != null) {
            lynxScan.connectionParameters.cancel();
        }

        lynxScan.cancelled = true;

    }

    /**
     * Schedules a scan.
     * 
     * @param type type of scan
     * @param path path to be scanned. Irrelevant if applies to specific
     *            predefined scans
     * @param jobAutomatic - is this job automatic?
     * @param jobSilent - is this job silent?
     * @param jobMulti - multi flag stored with the job
     * @return identification of a job or 0 if scan not scheduled
     */
    public final long scheduleScan(int type, String path, boolean jobAutomatic, boolean jobSilent, boolean jobMulti) {
        // Package (1) and path (2) scans need a path. Without one, nothing is registered.
        if (type == 2 || type == 1) {
            if (path == null) {
                return 0;
            }
        }
        ScanJob job = null;
        // register the job to obtain its id
        final long contentProviderId = contentHelper.addJob(type, path, jobAutomatic, jobMulti);
        
        // The content provider id doubles as the job id. A value of 0 or less means registration
        // failed.
        if (contentProviderId <= 0) return 0;
        
        switch (type) {
        case 1:
            job = new PackageScanJob(contentProviderId, path, jobSilent);
            break;
        case 3:
            job = new InstalledPackagesScanJob(contentProviderId, jobSilent);
            break;
        case 2:
            job = new PathScanJob(contentProviderId, path, jobAutomatic, jobSilent);
            break;
        case 4:
            job = new AllFilesScanJob(contentProviderId, jobAutomatic);
            break;
        case 5:
            job = new FullSystemScanJob(contentProviderId, jobAutomatic);
            break;
        case 6:
            job = new IdleScanJob(contentProviderId);
            break;
        case 7:
            job = new BootScanJob(contentProviderId, jobAutomatic);
            break;
        default:
            break;
        }
        if (job == null) {
            // Types other than 1 to 7 return 0.
            return 0;
        }
        job.items = this.contentHelper.getActiveInfectionIds();
        jobQueue.add(job);
        // Clears a previous stop under the same lock scanItem uses for its stop checks, so new
        // jobs run after an abort.
        synchronized (Scanner.this) {
            // exit stop state
            stopRequested = false;
        }
        contentHelper.updateJob(job);
        return contentProviderId;
    }

}

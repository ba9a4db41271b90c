package com.telteno.updater;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.telteno.common.BuildConfiguration;
import com.telteno.common.NotificationHandler;
import com.telteno.common.PackageUtility;
import com.telteno.common.SoftwareUpdatePackageUtility;
import com.telteno.common.Utility;
import com.telteno.core.NetworkStateChangeReceiver;
import com.telteno.core.NetworkStatus;
import com.telteno.core.RuntimeEngine;
import com.telteno.core.SubscriptionManager;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.engine.OnSimStateChangedReceiver;
import com.telteno.ms.engine.ProtectionService;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.settings.remote.RemoteSettingsService;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.updater.UpdaterManagerClient;

/**
 * A short-lived update service that runs the product and database
 * update steps through {@link UpdaterManagerClient} and schedules
 * the next run.
 */
public class UpdaterService extends Service implements IUpdateManagerListener {
    private String updateVersion;
    private int updateSize;
    private boolean updateMandatory;
    private boolean simChanged;
	private boolean notifyQuietly = false;

    private NotificationHandler notificationHandler = null;

    /**
     * Define what kind of update service is used.
     */
    private int serviceType = 0;

    /**
     * Supported handling steps for update process.
     */
    private static final int UPDATESTEP_UNSET           = 100;
    private int updateStep  = UPDATESTEP_UNSET;

    private static final int UPDATESTEP_ACTIVATING      = 101;
    private static final int UPDATESTEP_GETTING_MESSAGE = 102;
    private static final int UPDATESTEP_QUERYING_UPDATE = 103;
    private static final int UPDATESTEP_DOWNLOAD        = 105;
    private static final int UPDATESTEP_UPDATE_IF_READY = 106;
    private static final int UPDATESTEP_FINISHED         = 107;
    private static final int UPDATESTEP_CHK_SIMSTATE   = 108;

    /**
     * Defines what type of updater service it is.
     * INTENT_KEY_SERVICETYPE in intent is used to
     * define service type to start.
     */
    public static final int UPDATE_BACKEND_SERVICE = 1;

    /** key to service type value in intent extras. */
    static final String INTENT_KEY_SERVICETYPE   = "com.telteno.updater.UpdaterService.SERVICE_TYPE";

    /**
     * Start id of the running command, 0 when not running.
     */
    private Integer currentStartId    = 0;

    /** Guards {@link #currentStartId}. */
    private final Object startIdLock = new Object();

    /**
     * Use this method to start the {@link UpdaterService} with the given service type
     */
    public static synchronized void startUpdater(final int serviceType) {
        final MobileSecurityApplication context = MobileSecurityApplication.getInstance();
        Intent intent = new Intent(context, UpdaterService.class);
        intent.putExtra(UpdaterService.INTENT_KEY_SERVICETYPE, serviceType);
        context.startService(intent);
    }

    /**
     * Creates a new instance of this class.
     */
    @Override
    public void onCreate() {
        super.onCreate();
		// When true, the promotion message is requested first, and update notifications and
		// automatic downloads are skipped.
		notifyQuietly = BuildConfiguration.getInstance().resources.getBoolean(R.bool.notify_quietly);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Starts the update steps, see {@link #runNextStep}.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The update run happens only through onStartCommand.
        super.onStartCommand(intent, flags, startId);

        if (RuntimeEngine.getInstance().localStats.isEnabled())
        {
            ProtectionService.start(this);
        }

        synchronized (startIdLock) {
            // running?
            if (currentStartId != 0) {
                // remember the newest start id and reschedule instead of running twice
                this.currentStartId = startId;
                final UpdateScheduler scheduler = UpdateScheduler.getSubscriptionCheckScheduler();
                scheduler.scheduleUpdate(scheduler.getDelayMillis());

                return START_NOT_STICKY;
            }

            // stash
            this.currentStartId = startId;
        }

        if (SoftwareUpdatePackageUtility.isInstallInProgress()) {
            // do check again after 30 minutes
            UpdateScheduler.getSubscriptionCheckScheduler().scheduleUpdate(1800000L);

            // release service
            finishService();
            return START_NOT_STICKY;
        }

        // Default value
        this.serviceType = UPDATE_BACKEND_SERVICE;
        if (intent != null) {
            // A missing extra yields 0, which ends the run below.
            this.serviceType = intent.getIntExtra(INTENT_KEY_SERVICETYPE, 0x00000000);
        }
        // no service type given
        if (this.serviceType == 0) {
            finishService();
            return START_NOT_STICKY;
        }

        // get updater to hear us, if it isn't already handling another clients calls
        final ApplicationSettings ಠ_ಠ = ApplicationSettings.getInstance();
        // Clear any pending type left by an earlier run that waited for the network.
        ಠ_ಠ.setPendingServiceType(0);
        boolean started = false;

        // get requested service
        if (UpdaterManagerClient.getInstance().acquireToken(this))
        {
            UpdaterManagerClient.getInstance().addListener(this);
            started = true;
        }

        // can't start service
        if (!started) {
        	// do check again after 30 minutes
        	UpdateScheduler.getSubscriptionCheckScheduler().scheduleUpdate(1800000L);

            // release service
            finishService();
            return START_NOT_STICKY;
        }

        // reset state, then start the update steps
        this.updateStep  = UPDATESTEP_ACTIVATING;
        this.updateVersion        = null;
        this.updateSize           = 0;
        this.updateMandatory     = false;
        this.simChanged         = false;
        this.notificationHandler = new NotificationHandler(MobileSecurityApplication.getInstance());

        final ApplicationSettings ಠ_ಠ_ಠ = ApplicationSettings.getInstance();
        ಠ_ಠ_ಠ.setPendingServiceType(0);
        boolean status = false;

        // lets see what we can do
        if ((NetworkStatus.getStatus(this, 105) == 1) &&
            (SubscriptionManager.getInstance().getServiceState() != ServiceState.Undefined))
        {
            runNextStep();
            status = true;
        }
        // network receiver needs to kick us off when back online
        else
        {
            ಠ_ಠ_ಠ.setPendingServiceType(this.serviceType);

            Utility.setComponentEnabledForClass(MobileSecurityApplication.getInstance(), NetworkStateChangeReceiver.class, true);
        }

        // wait for notifications
        if (!status) {
            ಠ_ಠ.setPendingServiceType(this.serviceType);
            finishService();
            return START_NOT_STICKY;
        } else {
            // If the process is killed mid-run, the system redelivers this intent so the run
            // restarts with the same service type.
            return START_REDELIVER_INTENT;
        }
    }

    /** We don't provide binding, so return null */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Resets the update steps and stops the service.
     */
    private boolean abortUpdate() {
        this.updateStep  = UPDATESTEP_UNSET;

        // Unlike rescheduleUpdate, this schedules nothing. No further run happens unless something
        // else schedules one.
        finishService();
        return true;
    }

    /**
     * Stop ongoing update, and schedule next update
     * in the future.
     */
    private boolean rescheduleUpdate() {
        this.updateStep  = UPDATESTEP_UNSET;
        // Cleared first. It stays 0 if scheduleUpdate fails, and otherwise becomes the new alarm
        // time.
        ApplicationSettings.getInstance().setNextUpdateTime(0L);

        final UpdateScheduler scheduler = UpdateScheduler.getSubscriptionCheckScheduler();
        scheduler.scheduleUpdate(scheduler.getDelayMillis());

        finishService();
        return true;
    }

    /**
     * Runs the current update step and moves on to the next one:
     *
     * activating -> getting message -> querying update -> download
     * -> update if ready -> sim state check -> finished
     */
    private boolean runNextStep() {
        boolean ok = true;

        // Each step sets the next step before issuing an asynchronous request. A listener result
        // of 1 or -11 then calls back here to continue from that step.
        switch (this.updateStep ) {
            case UPDATESTEP_ACTIVATING:
            this.updateStep  = UPDATESTEP_GETTING_MESSAGE;

			if (notifyQuietly) {
				// Wait for the promotion message result before querying for updates.
				UpdaterManagerClient.getInstance().requestStop();
				break;
			}
            ok = runNextStep();
            break;

            case UPDATESTEP_GETTING_MESSAGE:
            this.updateStep  = UPDATESTEP_QUERYING_UPDATE;
            UpdaterManagerClient.getInstance().requestUpdate(null, false);
            break;

            case UPDATESTEP_QUERYING_UPDATE:
            // not online, skip the update query
            if (NetworkStatus.getStatus(this, 104) != 1)
            {
                ok = checkSimState();
            }
            // we've got an online state
            else
            {
				if (getResources().getBoolean(R.bool.force_remote_settings_notification)) {
					// force to show notification
					Intent intent = new Intent(this, RemoteSettingsService.class);
					intent.putExtra("rss.extra.show_notification", true);

					startService(intent);
				}

                // The update info result stores version, size and mandatory flag before this step
                // runs.
                this.updateStep  = UPDATESTEP_DOWNLOAD;
                UpdaterManagerClient.getInstance().requestStop();
            }
            break;

            case UPDATESTEP_DOWNLOAD:
            ok = runUpdateIfReady();
            break;

            case UPDATESTEP_UPDATE_IF_READY:
            ok = checkSimState();
            break;

            case UPDATESTEP_FINISHED:
            // The run is tracked as successful here. rescheduleUpdate also ends the service.
            ok = rescheduleUpdate();

            TrackingHelper.getInstance().trackEvent(6, "automatic", true);
            break;

            case UPDATESTEP_CHK_SIMSTATE:
            // Set before the notifications so the recursive call finishes the run.
            this.updateStep  = UPDATESTEP_FINISHED;
            notifyPendingUpdate();
            notifySimChange();
            ok = runNextStep();
            break;

            default:
            throw new IllegalArgumentException("unhandled step: " + this.updateStep);
        }

        // late exit code
        if (!ok) {
            rescheduleUpdate();

            TrackingHelper.getInstance().trackEvent(6, "automatic", false);
        }

        return ok;
    }

    /**
     * If a mandatory update is available, start downloading it.
     */
    private boolean runUpdateIfReady() {
        // Set first so that after a started download reports 1, the next step goes on to the SIM
        // check.
        this.updateStep  = UPDATESTEP_UPDATE_IF_READY;
        if ((this.updateSize > 0) && (this.updateVersion != null) && (this.updateVersion.length() > 0) && !notifyQuietly) {
			// Only mandatory updates are downloaded automatically. Optional ones are only
			// announced in notifyPendingUpdate.
			if (this.updateMandatory) {
				UpdaterManagerClient.getInstance().requestResume();
				return true;
			} else {
				return runNextStep();
			}
        } else {
            return runNextStep();
        }
    }

    /**
     * Apply the sim change rule if the simcard has changed.
     */
    private boolean checkSimState() {
        this.updateStep  = UPDATESTEP_CHK_SIMSTATE;
        // Rules apply only when a SIM is loaded. Unknown rules do nothing.
        if (OnSimStateChangedReceiver.isSimLoaded(this)) {
            final int rule = ApplicationSettings.getInstance().getSimChangeRule();

            switch (rule) {
                // notify the user later
                case 1:
                this.simChanged = true;
                break;

                // register again
                case 2:
                SmsRegistrationSender.register(this);
                break;

                default:
                break;
            }
        }

        return runNextStep();
    }

    /**
     * Adjust the updater behaviour based on
     * result from request listener.
     */
    private void handleResult(int result) {
        switch (result) {
            // clear stored update info, notify and uninstall
            case -29: {
                final Context applicationContext = getApplicationContext();
                final FsmsUpdateInformation information = FsmsUpdateInformation.getInstance(applicationContext);
                information.clearInfoXml();
                information.clearPromotionMessages();

                this.notificationHandler.show(-22);
                PackageUtility.startUninstall(applicationContext);
                abortUpdate();
            } break;

            case -28:
            case -27:
            case -26:
            case -25:
            case -24:
            case -21:
            case -18:
            case -17:
            case -16:
            case -15:
            case -14:
            case -13:
            case -12:
            case -10:
            case -9:
            case -8:
            case -7:
            case -6:
            case -5:
            case -1:
            rescheduleUpdate();
            break;

            // reset the engine, then reschedule
            case -23:
            case -20:
            case -3:
            RuntimeEngine.getInstance().resetEngine(MobileSecurityApplication.getInstance());
            rescheduleUpdate();
            break;

            case -22: {
                RuntimeEngine.getInstance().resetEngine(MobileSecurityApplication.getInstance());

                // The thread keeps this reference, so the notification is still shown after
                // abortUpdate has stopped the service.
                final UpdaterService service = this; // saved for using in inner class.
                // show the notification after 10 seconds
                new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						try {
							// 10000 ms = 10 s. An interrupt skips the rest of the delay but still
							// shows the notification.
							Thread.sleep(10000L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						service.notificationHandler.show(-43);
					}
				}).start();

                // Stops without scheduling another run.
                abortUpdate();
            } break;

            case -11:
            runNextStep();
            break;

            // no success, just retry after 15 minutes
            case -4:
            case -2:
            this.updateStep  = UPDATESTEP_UNSET;
            // 900000 ms = 15 minutes. Unlike rescheduleUpdate, the stored next update time is not
            // cleared first.
            UpdateScheduler.getSubscriptionCheckScheduler().scheduleUpdate(900000L);
            finishService();
            break;

            // continue with the next step
            case 1:
            runNextStep();
            break;

            default:
            // Any unlisted code stops the run without scheduling another.
            abortUpdate();
            break;
        }
    }

    /**
     * Release updater service and stop
     * this service.
     */
    private void finishService() {
        // The listener is removed and the token released before stopping, so late callbacks do not
        // reach a stopped service.
        UpdaterManagerClient.getInstance().removeListener(this);
        UpdaterManagerClient.getInstance().releaseToken(this);

        synchronized (startIdLock) {
            this.stopSelfResult(this.currentStartId);
            // 0 marks the service idle, so the next onStartCommand starts a fresh run.
            this.currentStartId = 0;
        }
    }

    /**
     * Send notification if a software package or an update is available.
     */
    private void notifyPendingUpdate() {
        final String product = FsmsUpdateInformation.getInstance(this).getSoftwareVersion();

        // A newer software package takes precedence over the update notice.
        if (SoftwareUpdatePackageUtility.isNewerPackageAvailable(this)) {
            // give softwareupdate message instead
            this.notificationHandler.show(-4, new Object[] { product });
            return;
        }
        if ((this.updateSize > 0) && (this.updateVersion != null) && (this.updateVersion.length() > 0) && !notifyQuietly) {
            // notice about available update, size in KB
            this.notificationHandler.show(-3, new Object[] { this.updateVersion, Integer.valueOf(this.updateSize / 1024) });
        }
    }

    /**
     * Notify about SIM was changed state
     */
    private void notifySimChange() {
        if (this.simChanged) {
            notificationHandler.show(-16);
        }
    }

    // listener impl
    @Override
    public final void onUpdateFinished(int reason) {
        handleResult(reason);
    }

    @Override
    public final void onUpdateInfoReceived(int result, UpdateInfoParameters updateInforParameters) {
        // On any other result, the values reset at the start of the run are kept.
        if (result == 1) {
            this.updateVersion = updateInforParameters.version;
            this.updateSize            = updateInforParameters.size;
            this.updateMandatory       = updateInforParameters.mandatory;
        }

        handleResult(result);
    }

    @Override
    public final void onUpdateFailed(int result) {
        handleResult(result);
    }

    @Override
    public final void onUpdateStarted(int result) {
        handleResult(result);
    }

    @Override
    public final void onUpdateProgress(UpdateProgressInfo pui) {
      // we aren't displaying anything, stub
    }
}

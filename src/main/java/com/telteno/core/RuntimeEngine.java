package com.telteno.core;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.telteno.activitymonitor.ActivityControlService;
import com.telteno.antispam.AntiSpamSmsReceivedHandler;
import com.telteno.antispam.IncomingCallReceiver;
import com.telteno.antispam.MmsReceiver;
import com.telteno.antispam.OutgoingCallReceiver;
import com.telteno.antispam.Settings;
import com.telteno.antitheft.AntiTheft;
import com.telteno.antitheft.DeviceAdministrator;
import com.telteno.antitheft.MasterPasswordChanger;
import com.telteno.antivirus.AvFeature;
import com.telteno.antivirus.InfectionManager;
import com.telteno.applicationcontrol.ApplicationControl;
import com.telteno.applicationcontrol.ApplicationControlService;
import com.telteno.applicationcontrol.OnPackagesModifiedReceiver;
import com.telteno.common.BuildConfiguration;
import com.telteno.common.NotificationHandler;
import com.telteno.common.DeviceInformation;
import com.telteno.common.EditableSettingsDB;
import com.telteno.common.Guardian;
import com.telteno.common.Utility;
import com.telteno.core.feature.Feature;
import com.telteno.core.feature.WifiWarningFeature;
import com.telteno.gcm.GcmHelper;
import com.telteno.ms.antitheft.RemoteATService;
import com.telteno.ms.browserhistory.SafeBrowsingService;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.engine.MspPushReceivedHandler;
import com.telteno.ms.engine.ProtectionService;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.settings.remote.RemoteSettingsService;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.tracking.local.LocalTracker;
import com.telteno.ms.tracking.local.businesslogic.LocalStatsBusinessLogicImpl;
import com.telteno.ms.ui.ScanStateHandler;
import com.telteno.parentalcontrol.ParentalControl;
import com.telteno.parentalcontrol.ParentalControlSettings;
import com.telteno.updater.UpdateScheduler;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * Process-wide engine that starts the features, reapplies their enabled state on subscription
 * changes, and reports init progress to observers through initState. Feature changes posted from
 * outside are applied on the main looper.
 */
public class RuntimeEngine implements Handler.Callback, SubscriptionManager.OnSubscriptionStatusListener, AvFeature.InitListener
{
    private static RuntimeEngine instance = null;
    /**
     * True only while start runs its startup work inline. While it is true, postFeatureChange
     * applies a change at once instead of queueing it on the main-looper handler.
     */
    private boolean runSynchronously = false;
    // -2: not started, -1: waiting for status, 1: error, 64: idle, 65: idle with remote settings received
    private volatile int initState = -2;
    /**
     * Observers are notified in registration order. Each observer object is held at most once.
     */
    private LinkedList<IFeatureInitializationObserver> featureObservers = new LinkedList<IFeatureInitializationObserver>();

    private SmsDispatcher smsDispatcher               = null;
    private ApplicationControl applicationControl      = null;
    private ScanStateHandler scanStateHandler         = null;
    /**
     * Bound to the main looper, so handleMessage runs on the main thread whichever thread posted
     * the change.
     */
    private final Handler handler;

    public InfectionManager infectionManager       = null;
    public AvFeature avFeature                     = null;
    public final LocalStatsBusinessLogicImpl localStats;
    
    //
    // Observer interface
    //
    public interface IFeatureInitializationObserver
    {
        public void onStateChanged(int state);
    }
    
    private RuntimeEngine()
    {
        handler = new Handler(Looper.getMainLooper(), this);
        infectionManager = new InfectionManager();
        
        final MobileSecurityApplication app = MobileSecurityApplication.getInstance();
        localStats = new LocalStatsBusinessLogicImpl(
                app,
                app.getResources().getInteger(R.integer.useTrackingContentProviderTargetApiLevel));        
    }

    /**
     * Lazy and synchronized on the class, so only one engine is ever built. The first call also
     * builds InfectionManager and the local stats logic.
     */
    public synchronized static RuntimeEngine getInstance() {
        if ( instance == null )
            instance = new RuntimeEngine();
        return instance;
    }
    
    public synchronized ApplicationControl getApplicationControl() {
        if ( applicationControl == null ) {
            // Initialize ApplicationControl on first request.
            final MobileSecurityApplication app = MobileSecurityApplication.getInstance();
            applicationControl = new ApplicationControl(app);
        }
        return applicationControl;
    }
    
    /**
     * Returns the SMS dispatcher instance of the engine.
     * 
     * @see SmsDispatcher
     * 
     * @return
     *   valid instance of the dispatcher
     */
    public synchronized SmsDispatcher getSmsDispatcher()
    {
        // Both the receiver and the dispatcher are created once, on first request, under the
        // engine lock. Before KitKat the receiver is registered at maximum priority so it sees the
        // ordered SMS broadcast ahead of lower-priority receivers.
        if (smsDispatcher == null)
        {
            // Register an SMS receiver on devices older than KitKat
            if (DeviceInformation.getSdkVersion() < android.os.Build.VERSION_CODES.KITKAT) {
                final Context context = MobileSecurityApplication.getInstance();
                IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
                filter.setPriority(Integer.MAX_VALUE);
                context.registerReceiver(new SmsReceiver(), filter);
            }
            smsDispatcher = new SmsDispatcher(MobileSecurityApplication.getInstance());
        }
        return smsDispatcher;
    }
    
    /**
     * Returns the engine to the not-started state so start can run again. The subscription
     * listener is removed before the features are disabled, so a status change during the reset
     * cannot re-apply them. Features are disabled with persist=true, so their stored settings read
     * as disabled too.
     */
    public synchronized void resetEngine(final MobileSecurityApplication app)
    {
        // Stop services
        Guardian.getInstance().stopGuardian();
        
        // Remove device admin if active
        DeviceAdministrator deviceAdministrator = DeviceAdministrator.getInstance();
        if ( deviceAdministrator.isAdminActiveAndValid() ) {
            try {
                // Removal is best effort. A SecurityException leaves the admin in place and the
                // reset continues.
                deviceAdministrator.policyManager.removeActiveAdmin(deviceAdministrator.adminComponent);
            } catch (SecurityException e) {/*_*/}
        }
        
        // Stop NetworkStatus
        final NetworkStatus networkStatus = NetworkStatus.getInstance();
        if (networkStatus.isAllowed()) networkStatus.denyUpdate();
        SubscriptionManager.getInstance().removeListener(this);

        final ApplicationSettings settings = ApplicationSettings.getInstance();
        
        //Stop AntiTheft and disable all other features
        AntiTheft.getInstance().stop();
        applyFeatureState(Feature.ANTI_VIRUS.ordinal(), false, true, false);
        applyFeatureState(Feature.BROWSING_PROTECTION.ordinal(), false, true, false);
        applyFeatureState(Feature.CALL_BLOCKER.ordinal(), false, true, false);
        applyFeatureState(Feature.ANTI_THEFT.ordinal(), false, true, false);
        applyFeatureState(Feature.FINDER.ordinal(), false, true, false);
        applyFeatureState(Feature.APPLICATION_PRIVACY.ordinal(), false, true, false);
        applyFeatureState(Feature.PARENTAL_CONTROL.ordinal(), false, true, false);
        
        //Reset all feature settings
        AntiTheft.getInstance().getSettings().registerDatabase(app);
        getApplicationControl().reset();
        ParentalControlSettings.getInstance().resetSettings();
        
        
        final FsmsUpdateInformation fsmsi = FsmsUpdateInformation.getInstance(app);
        fsmsi.clearInfoXml();
        fsmsi.clearPromotionMessages();
        
        scanStateHandler = null;
        settings.resetCache();

        // Reopens the gate in start.
        initState = -2;
        
        // Notify registered listeners
        SubscriptionManager sm = SubscriptionManager.getInstance();
        // Queued on the SubscriptionManager handler rather than delivered inline within this call.
        Message msg = sm.handler.obtainMessage(101);
        sm.handler.sendMessage(msg);
    }
    
    /**
     * A null helper is allowed. An open helper is closed before its file is deleted.
     */
    public static void deleteDatabase(String name, SQLiteOpenHelper dbHelper, MobileSecurityApplication app)
    {
        if (dbHelper != null)
            dbHelper.close();
        app.deleteDatabase(name);
    }
    //
    // Adds state change observer to event list
    //
    public synchronized void addObserver(IFeatureInitializationObserver observer) {
        // A duplicate registration is ignored. A new observer is told the current state at once,
        // unless init is not started (-2) or still waiting (-1), so late observers still learn a
        // finished state.
        if ( featureObservers.contains(observer) ) return;
        featureObservers.add(observer);
        if (initState != -1 
                && initState != -2)
        {
            observer.onStateChanged(initState);
        }
    }

    //
    // Removes state change observer from event list
    //
    public synchronized void removeObserver(IFeatureInitializationObserver listener) {
        featureObservers.remove(listener);
    }

    //
    // Notifies all registered state change watchers
    //
    private synchronized void notifyObservers(int newState) {
        // State is stored before the callbacks run, so an observer that reads it or registers
        // again sees the new value. Iterating over a copy lets observers add or remove observers
        // without breaking the loop.
        initState = newState;
        // create copy in case an observer alters the observer collection
        List<IFeatureInitializationObserver> initListeners = new LinkedList<IFeatureInitializationObserver>(featureObservers);
        for (IFeatureInitializationObserver listener : initListeners)
            listener.onStateChanged(initState); //notify all listeners about state change
    }

    /**
     * Starts runtime, either synchronously or in a new thread.
     * @param synchronous Should behave synchronously?
     * @param refreshGcm Should GCM registration be refreshed?
     */
    public synchronized void start(boolean synchronous, final boolean refreshGcm)
    {
     // Skip execution if not in starting state
        if ( initState != -2 ) return;

        // Set init state
        runSynchronously = synchronous;
        // Any later call is ignored until resetEngine sets -2 again. While the state is -1,
        // addObserver does not replay a state.
        initState = -1;

        // Define runnable
        final RuntimeEngine engine = this;
        Runnable run = new Runnable()
        {
        	private MobileSecurityApplication application =
        	        MobileSecurityApplication.getInstance();

            @Override
            public void run() {

            	// Synchronous mode runs all of this on the caller's thread while it holds the
            	// engine lock. Otherwise it runs on a new thread without the lock.
            	engine.getSmsDispatcher().addHandler(new MspPushReceivedHandler(this.application));
            	
                Ntp ntp = Ntp.getInstance(this.application);
                // An NTP fetch is started only when the status check returns 1 and the clock is
                // not yet synced.
                if((NetworkStatus.getStatus(Ntp.context, 105)==1) && !ntp.isSynced()) {
                    GenericService.startAction(Ntp.context, "get_ntp_time");
                }

                //get last subscription status
                ServiceState status = SubscriptionManager.getInstance().getServiceState();

                boolean subscriptionExpired = false;
                if (status == ServiceState.Expired) {
                    // Resulting validity: Expired with trial messages enabled is invalid. Expired
                    // with them disabled is valid. Undefined is always invalid, and any other
                    // state is valid.
                    boolean trialMsgDisabled =  BuildConfiguration.getInstance().resources.getBoolean(R.bool.disableTrialMessages);
                    subscriptionExpired = !trialMsgDisabled;
                }

                // An expired subscription still counts as valid when trial messages are disabled
                boolean subscriptionValid = (!subscriptionExpired && status != ServiceState.Undefined);                
                
                //enable boot receiver
                Utility.setComponentEnabled(this.application, new ComponentName(this.application, OnBootReceiver.class), true);
                
                // Enable if required
                if ( this.application.getResources().getBoolean(R.bool.safeCharging) ) {
                    Utility.setComponentEnabled(this.application,
                                                new ComponentName(this.application, RemoteSettingsService.class),
                                                true);
                }
                
                // Refresh GCM registration if requested
                RuntimeEngine.updateGcmRegistration(refreshGcm);

                //apply browsing protection settings
                Feature browsingFeature = Feature.BROWSING_PROTECTION;
                if (isFeatureAvailable(browsingFeature, this.application))
                {
                	// persist=false re-applies the stored setting without rewriting it.
                	// Notifications are suppressed during startup.
                	engine.applyFeatureState(Feature.BROWSING_PROTECTION.ordinal(), Feature.BROWSING_PROTECTION.isActive(this.application), false, true);	
                }

                // select Finder or Anti-Theft feature
                Feature exitDialogFeature = null;
                Feature finderFeature = Feature.FINDER;
                // Finder takes precedence. Anti-Theft is applied only when Finder is unavailable,
                // and never both.
                if (isFeatureAvailable(finderFeature, this.application)) {
                	exitDialogFeature = Feature.FINDER;
                } else {
                	Feature atFeature = Feature.ANTI_THEFT;
               		if (isFeatureAvailable(atFeature, this.application)) exitDialogFeature = Feature.ANTI_THEFT;
                }
                
                // apply Anti-Theft and Finder settings (Anti-Theft feature)
                if (exitDialogFeature != null)
                {
                	AntiTheft.getInstance().start();
                	// persist follows subscriptionValid: with an invalid subscription the state is
                	// applied to services but not stored.
                	engine.applyFeatureState(exitDialogFeature.ordinal(), exitDialogFeature.isActive(this.application), subscriptionValid, true);
                	
                	//check remote actions
                	if (subscriptionValid)
                	{
                	    // Remote Anti-Theft checks run only with a valid subscription.
                	    Intent remoteAtChecks =
                	            new Intent(this.application, RemoteATService.class);
                	    remoteAtChecks.setAction("com.telteno.ms.remote.at.CHECK");
                	    this.application.startService(remoteAtChecks);
                	}
                	
                }
                
                // Start listening for subscription status changes
                SubscriptionManager.getInstance().addListener(engine);
                // Enable status handling
                NetworkStatus networkStatus = NetworkStatus.getInstance();
                // Status listening and network updates are enabled only here. resetEngine undoes
                // both.
                networkStatus.allowUpdate();
                
                //apply call-blocker settings
                Feature callBlockerFeature = Feature.CALL_BLOCKER;
                if (isFeatureAvailable(callBlockerFeature, this.application))
                {
                    // The spam SMS handler is only needed where the pre-KitKat SMS receiver
                    // exists.
                    if (DeviceInformation.getSdkVersion() < Build.VERSION_CODES.KITKAT)
                    {
                        engine.getSmsDispatcher().addHandler(new AntiSpamSmsReceivedHandler(
                                this.application));
                    }
                    // Apply settings
                    engine.applyFeatureState(
                            Feature.CALL_BLOCKER.ordinal(),
                            Feature.CALL_BLOCKER.isActive(this.application),
                            subscriptionValid,
                            true);
                }

                // Apply Parental Control and Secure Browsing
                Feature parentalControlFeature = Feature.PARENTAL_CONTROL;
                if (isFeatureAvailable(parentalControlFeature, this.application)) {
                    engine.applyFeatureState(Feature.PARENTAL_CONTROL.ordinal(),
                            Feature.PARENTAL_CONTROL.isActive(this.application),
                            subscriptionValid,
                            true);
                }
                
                //if running synchronously, schedule subscription check
                if ( engine.runSynchronously ) {
                    // Only a synchronous start schedules the subscription check.
                    UpdateScheduler scheduler = UpdateScheduler.getSubscriptionCheckScheduler();
                    scheduler.scheduleUpdate(scheduler.getDelayMillis());
                }

                // apply Anti-Virus settings (Anti-Virus feature). Create feature and connect to service
                // or change state from initializing to idle if feature is unavailable.
                Feature avFeature = Feature.ANTI_VIRUS;
                // When AV is available, initState leaves -1 only through onInitialized (64) or
                // onInitFailed (1). Otherwise it moves to idle at once.
                if (isFeatureAvailable(avFeature, this.application))
                {
                    (new AvFeature(engine, this.application)).connectService();
                }
                else {
                    engine.notifyObservers(64);
                }
                
                //add sms_activation message handler
                engine.getSmsDispatcher().addHandler(new ActivationSmsHandler());
                
                // Init WiFi Warning 
                new WifiWarningFeature();
                Context ctx = MobileSecurityApplication.getInstance(); 
                boolean isEnabled = ctx.getResources().getBoolean(R.bool.feature_wifiwarn_available) 
                        && ApplicationSettings.getInstance().readSetting(ApplicationSettings.Key.SHOW_WIFI_WARN_NOTIFICATION);
                // The warning is enabled only when both the resource flag and the user setting are
                // true.
                WifiWarningFeature.setWarningEnabled(isEnabled);

            }
        };

        // Execute depending on the execution flag
        if ( runSynchronously ) {
            //run synchronously from the main thread
            run.run();
            // Later feature changes go through the main-looper handler again.
            runSynchronously = false;
        }
        else {
            // Start in a new thread
            (new Thread( run )).start();
        }

    }

    // A feature is available if one of its availability flags is set and the feature is supported
    private static boolean isFeatureAvailable(Feature feature, Context context) {
        // True when either availability flag is set and the feature is supported.
        return (context.getResources().getBoolean(feature.freeResId) && feature.isAvailable(context))
                || (context.getResources().getBoolean(feature.fullResId) && feature.isAvailable(context));
    }
    
    @Override
    public final void onInitialized(AvFeature avFeature)
    {
        // Stored before notifying, so observers reacting to 64 find avFeature set.
        this.avFeature = avFeature;
        notifyObservers(64);
    }

	@Override
	public final void onInitFailed()
	{
		// With avFeature null, later ANTI_VIRUS changes in applyFeatureState do nothing.
		avFeature = null;
        notifyObservers(1);
	}

    
    /**
     * feature is a Feature ordinal. The state travels as arg2, 1 for true and 0 for false. The
     * change is persisted, and notifications are not suppressed.
     */
    public final void postFeatureChange(int feature, boolean state)
    {
        Message msg = Message.obtain();
        msg.arg1 = feature;
        msg.arg2 = state?1:0;
        msg.what = 2;

        if (runSynchronously)
            handleMessage(msg);
        else
            handler.sendMessage(msg);
    }
    
    @Override
    public boolean handleMessage(Message msg)
    {
        // Only message 2 is handled. Returning false lets the Handler fall back to its own
        // handleMessage.
        if(msg.what == 2) {
            final int feature = msg.arg1;
            final boolean state = (msg.arg2 == 1);

            this.applyFeatureState(feature, state, true, false);

            return true;
        }
        
        return false;
    }

    /**
     * Changes the enabled state of a feature managed by the runtime engine. All the related
     * settings and services are adjusted accordingly.
     * */
    private void applyFeatureState(int feature, boolean state, boolean persist, boolean suppressNotifications) {
        // Dispatches on the Feature ordinal. An unknown ordinal changes nothing but still reaches
        // the master password check at the end, which runs after every call.
        final MobileSecurityApplication app = MobileSecurityApplication.getInstance();
        final ApplicationSettings settings = ApplicationSettings.getInstance();
    	
        if ( feature == Feature.ANTI_VIRUS.ordinal() )
        {
        	if (this.avFeature != null)
        	{
        		this.avFeature.applySettings(state, persist);
        	}
        }
        else if ( feature == Feature.BROWSING_PROTECTION.ordinal() )
        {
            if (persist) settings.setBrowsingEnabled(state);

            // The browser refresh broadcast is sent only on enabling. Parental Control sends it on
            // both enable and disable.
            if (state && !suppressNotifications) {
                Intent bcRefrsh = new Intent("com.telteno.browser.feature.enabled");
                app.sendBroadcast(bcRefrsh);
            }

            configureSafeBrowsing(app, state);
            updateProtectionServices();      
        }
        else if ( feature == Feature.ANTI_THEFT.ordinal() )
        {
            if (persist) AntiTheft.getInstance().getSettings().setEnabled(state);

            //apply anti-theft settings.
            AntiTheft.getInstance().setProtectionEnabled(state);
            updateProtectionServices();
        }
        else if ( feature == Feature.FINDER.ordinal() )
        {
            // Finder neither persists its state nor updates the protection services.
            AntiTheft.getInstance().setProtectionEnabled(state);
        }
        else if ( feature == Feature.PARENTAL_CONTROL.ordinal() )
        {
            // Application control settings are written only when persisting.
            if (persist)
            {
                ParentalControlSettings.getInstance().setParentalControlEnabled(state);
                getApplicationControl().applySettings(state);
            }

            Utility.setComponentEnabled(app, new ComponentName(app, ApplicationControlService.class), state);
            Utility.setComponentEnabled(app, new ComponentName(app, OnPackagesModifiedReceiver.class), state);

            // Start the application control service when enabled
            if(state) {
                final Intent serviceIntent = new Intent(app, ApplicationControlService.class);
                app.startService(serviceIntent);
            }

            ParentalControl.getInstance().setExploitationProtection(state);
            getApplicationControl().setTracking(state);

            // The service is started for both states. Its extra reflects the stored Parental
            // Control state, not this call's state argument.
            startActivityControlService(app);

            if (!suppressNotifications) {
                Intent bcRefrsh = new Intent("com.telteno.browser.feature.enabled");
                app.sendBroadcast(bcRefrsh);
            }

            updateProtectionServices();
        }
        else if ( feature == Feature.CALL_BLOCKER.ordinal() )
        {
            Utility.setComponentEnabled(app, new ComponentName( app, IncomingCallReceiver.class ), state);
            Utility.setComponentEnabled(app, new ComponentName( app, OutgoingCallReceiver.class ), state);
            if (DeviceInformation.getSdkVersion() < Build.VERSION_CODES.KITKAT)
            {
                Utility.setComponentEnabled(app, new ComponentName( app, MmsReceiver.class ), state);
            }
            // Stored as 1 or 0.
            if (persist) Settings.putInt(app, "c0", state ? 1 : 0);
        }

        // Example: Parental Control is off, the Anti-Theft setting is on, and Finder is available.
        // The shared master password is then reset if its flag is set. With Finder unavailable,
        // the password is kept.
        if (!ParentalControlSettings.getInstance().isParentalControlEnabled()) {
            // Keep the master password if the Anti-Theft setting is enabled and Finder isn't available
            if (AntiTheft.getInstance().getSettings().isEnabled() && !isFeatureAvailable(Feature.FINDER, app)) {
                return;
            }

            // Remove master password key, as Anti-Theft / Parental Control isn't running any more
            if (settings.readSetting((EditableSettingsDB.EditableDBKey) ApplicationSettings.Key.SHARED_MASTER_PASSWORD)) {
                MasterPasswordChanger.resetMasterPassword();
            }
        }
    }

    //tries to stop or start protection services
    private void updateProtectionServices()
    {
        // Guardian runs exactly when the Anti-Theft service is running or app lock is supported.
        // ProtectionService is started on every call either way.
        final MobileSecurityApplication context = MobileSecurityApplication.getInstance();
    	boolean atActive = AntiTheft.getInstance().serviceRunning;
    	boolean appLockActive = getApplicationControl().isSupported(context);
    	boolean guardianActive = Guardian.getInstance().isRunning(); 
    	
    	//if all services not needed and guardian is running - stop
    	if (!appLockActive && !atActive && guardianActive)
    	{
    		Guardian.getInstance().stopGuardian();
    	} 
    	//if any service needed and guardian not running - start
    	else if ((appLockActive || atActive) && !guardianActive)
    	{
    		Guardian.getInstance().startGuardian(MobileSecurityApplication.getInstance());
    	}
    	
    	ProtectionService.start(context);
    }
    
    /**
     * Marks the core as initialized.
     */
    public synchronized void markInitialized()
    {
        // Sets idle without notifying observers. Only observers added later receive 64.
        initState = 64;
    }

    @Override
    public final void onStatusChanged(ServiceState status)
    {
        final MobileSecurityApplication app = MobileSecurityApplication.getInstance();
        // active is passed as persist. For Undefined, Expired and Free, each feature is re-applied
        // from its current state without storing it.
        boolean active = ( status != ServiceState.Undefined && status != ServiceState.Expired
        		&& status != ServiceState.Free );

        // Enable or disable features based on subscription status
        applyFeatureState(Feature.ANTI_VIRUS.ordinal(), Feature.ANTI_VIRUS.isActive(app), active, false);
        applyFeatureState(Feature.ANTI_THEFT.ordinal(), Feature.ANTI_THEFT.isActive(app), active, false);
        applyFeatureState(Feature.FINDER.ordinal(), Feature.FINDER.isActive(app), active, false);
        applyFeatureState(Feature.PARENTAL_CONTROL.ordinal(), Feature.PARENTAL_CONTROL.isActive(app), active, false);
        applyFeatureState(Feature.BROWSING_PROTECTION.ordinal(), Feature.BROWSING_PROTECTION.isActive(app), active, false);
        applyFeatureState(Feature.CALL_BLOCKER.ordinal(), Feature.CALL_BLOCKER.isActive(app), active, false);


        // Reset UI launches
        final ApplicationSettings settings = ApplicationSettings.getInstance();
        settings.setIntSetting(ApplicationSettings.Key.UI_LAUNCHED_ON_EXPIRATION_COUNT, 0);
    }

    public synchronized ScanStateHandler getScanStateHandler()
    {
        if ( scanStateHandler == null )
            scanStateHandler = new ScanStateHandler();
        return scanStateHandler;
    }

    /*
     * Requests remote settings and notifies observers once they have been handled.
     */
    public final void requestRemoteSettings() {
        final MobileSecurityApplication app = MobileSecurityApplication.getInstance();

        // Store reference. Is used in anonymous broadcast receiver class.
        final RuntimeEngine engine = this;
        // One-shot receiver: it unregisters after the first broadcast and moves the state to 65.
        // It is registered before the service starts so an early response is not missed.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            
            @Override
            public void onReceive(Context context, Intent intent) {

                engine.notifyObservers(65);

                // Remove temp listener
                LocalBroadcastManager.getInstance(app).unregisterReceiver(this);
            }
        };
        // Add broadcast receiver for service responses
        LocalBroadcastManager.getInstance(app).registerReceiver(
            receiver, new IntentFilter("rss.bc_remote_settings_handled"));

        // Start service
        Intent service = new Intent(app, RemoteSettingsService.class);
        service.putExtra("rss.extra.show_notification", false);
        app.startService(service);
    }

    /** Shows messages that reach the program for its user. */
    public final NotificationHandler getUserNotifier() {
        return new NotificationHandler(MobileSecurityApplication.getInstance());
    }

    /**
     * Updates GCM registration depending on whether GCM is available and registration is enabled.
     * @param updateRegistration If set to <code>true</code> clears the registration and registers
     * again. If set to <code>false</code> only checks and registers if currently unregistered, but
     * won't trigger re-registration if it exists.
     */
    public static void updateGcmRegistration(boolean updateRegistration) {
        MobileSecurityApplication.getInstance();
        GcmHelper helper = GcmHelper.getInstance();

        // When GCM is unavailable or the build has no registration, any stored registration is
        // cleared.
        if ( helper.gcmAvailable && BuildConfiguration.getInstance().hasGcmRegistration() ) {
            if ( updateRegistration ) {
                // Clear registration and register again
                GcmHelper.clearRegistration();

                helper.register(helper.application);
            }
            else if ( !GcmHelper.isRegistered(helper.application) ) {
                // Device is not registered.
                helper.register(helper.application);
            }
        }
        else {
            GcmHelper.clearRegistration();
        }
    }

    /**
     * Unregisters the application from GCM services if it is registered.
     */
    public static void registerGcm() {
        MobileSecurityApplication.getInstance();
        GcmHelper helper = GcmHelper.getInstance();

        // Check if GCM services are available
        if ( !helper.gcmAvailable ||
             !helper.application.getResources().getBoolean(R.bool.gcmRegistration) ) return;

        // GoogleCloudMessaging.unregister blocks on the network, so it runs on the helper's
        // executor. The registration is cleared only after a successful unregister. An IOException
        // leaves it in place.
        if ( GcmHelper.isRegistered(helper.application) ) {
            MobileSecurityApplication app = helper.application;
            final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(app);

            // Reset registration
            if ( !GcmHelper.usesGooglePlayServices(app) ) {
                GCMRegistrar.unregister(app);
            }
            else {
                helper.executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            gcm.unregister();

                            GcmHelper.clearRegistration();
                        } catch (IOException e) { }
                    }
                });
            }
        }
    }

    /**
     * Resets safe browsing to initial state.
     */
    public static void resetSafeBrowsing() {
        // Reset applies only below Android M and only while browsing protection is active.
        if ( DeviceInformation.getSdkVersion() < Build.VERSION_CODES.M) {
            final Context context = MobileSecurityApplication.getInstance();

            // If feature is enabled
            if (Feature.BROWSING_PROTECTION.isActive(context)) {
                Intent service = new Intent(context, SafeBrowsingService.class);
                service.setAction("com.telteno.ms.browserhistory.action.RESET");
                context.startService(service);
            }
        }
    }

    /**
     * Configures safe browsing service.
     * 
     * @param context Is used for starting configuration service.
     * @param enabled Will safe browsing be enabled or disabled.
     */
    private static void configureSafeBrowsing(MobileSecurityApplication context, boolean enabled) {
    	Intent service = new Intent(context, SafeBrowsingService.class);
    	service.setAction("com.telteno.ms.browserhistory.action.CONFIGURE");
    	service.putExtra("settings.is.enabled", enabled);
    	context.startService(service);
    }

    private static void startActivityControlService(MobileSecurityApplication context) {

        boolean exploitationEnabled = Feature.PARENTAL_CONTROL.isActive(context);
        Intent serviceIntent = new Intent(context, ActivityControlService.class);
        serviceIntent.putExtra("com.telteno.activitymonitor.extra.EnableSecureBrowserEnforcement", exploitationEnabled);
        context.startService(serviceIntent);
    }

    /**
     * Returns local tracker for persisting and retrieving application scoped events.
     * <p>
     * See documentation of {@link LocalTracker}.
     *
     * @return Instance of {@link LocalTracker}.
     */
    public static LocalTracker getLocalTracker() {
        // The cast assumes TrackingHelper.getInstance returns a TrackingHelper. Any other type
        // throws ClassCastException.
        return ((TrackingHelper) TrackingHelper.getInstance()).localTracker;
    }

    /**
     * Returns tracking helper.
     * <p>
     * See documentation of {@link TrackingHelper}.
     *
     * @return Instance of {@link TrackingHelper}.
     */
    public static TrackingHelper getTrackingHelper() {
        return (TrackingHelper) TrackingHelper.getInstance();
    }
}

/*
 * Runs scans and uploads around one ScanManagerImpl, and hands its binder to bound clients.
 * onStartCommand decodes the integer start type into on-demand scans, removals, a boot scan or
 * changes to the charging, screen and Wi-Fi flags. updateScanScheduling posts the idle-scan and
 * telemetry runnables only while the screen is off, the device is charging and Wi-Fi is available,
 * and holds a partial wake lock meanwhile. These runnables share one Handler and compare persisted
 * timestamps before acting. onCreate must run first, since it builds the manager, handler and
 * tasks the other methods use; the service stops itself once scanActive, isForeground and isBound
 * are all false.
 */
package com.telteno.ufo;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;

import com.telteno.ms.R;
import com.telteno.ufo.doorman.ServiceConnectionParameterFactory;
import com.telteno.ufo.network.NetworkStatusMonitor;
import com.telteno.ufo.notifications.NotificationHelper;
import com.telteno.ufo.telemetry.TelemetrySender;
import com.telteno.ufo.telemetry.TelemetryStorage;
import com.telteno.ufo.telemetry.UltralightTelemetry;
import com.telteno.ufo.util.ReleaseLogger;

import java.io.Serializable;
import java.security.cert.CertificateException;
import java.util.Date;

/**
 * Service that runs scans started by system events, idle scans and
 * telemetry uploads, and exposes the scan manager to bound clients.
 */ 
public class UltralightService extends UltraLightServiceBase 
implements PersistentStorage.SettingChangedListener 
{
	/*
	 * Set once the service has asked itself to stop.
	 */
	private boolean stopped = false;

	/*
	 * For sending to the async scan procedures.
	 */
	private ScanManagerImpl scanManager;
	
	/*
	 * Used to check whether this service is being used by a client or not.
	 */
	private boolean isBound;
	
	/*
	 * While true, the service may not be destroyed by the system.
	 */
	private boolean scanActive = false;
	
	/**
	 * Created in onCreate, so it posts to the thread that created the service; all delayed tasks
	 * go through it, and onDestroy clears every pending post.
	 */
	private Handler handler;

	/*
	 * Delayed idle scans are implemented as a runnable.
	 */
	private IdleScanRunnable idleScanTask;
	/**
	 * Telemetry counterpart of idleScanTask; both are created once in onCreate and re-posted or
	 * removed by updateScanScheduling and onSettingChanged.
	 */
	private TelemetryRunnable telemetryTask;

    /*
     * Keep the device awake while we idle scan
     */
    private PowerManager.WakeLock wakeLock;
	
    /*
     * Keep Wi-Fi on while we idle scan
     */
    private WifiManager.WifiLock wifiLock;
    
    /**
     * Screen on/off broadcasts are only delivered to receivers registered at runtime, so this
     * instance is registered in registerReceivers and unregistered on destroy or when both
     * programs are disabled.
     */
    private SystemEventListener systemEventListener;
    
    /**
     * Shared settings instance, also holding the last-run timestamps that DelayedRunnable reads.
     */
    private PersistentStorage settings;
    
    /**
     * Cached values of "ULSETT_a1" and "ULSETT_a5", kept current by onSettingChanged; when both
     * are false updateScanScheduling does nothing and returns false.
     */
    private boolean idleScanEnabled;
    private boolean telemetryEnabled;
    
    /**
     * Together with screenOff and onWifi, this must be true for idle work to be scheduled.
     */
    private boolean charging = false;
    private boolean screenOff = false;
    private boolean onWifi = false;
    
    /**
     * Value returned by the last idle scheduleScan call, later handed to IdleScanResetThread for
     * cancellation; only values above zero are cancelled.
     */
    private long lastIdleScanTime = -1;
    
    /**
     * Its status field supplies onWifi, both at registration and for start type -9.
     */
    private NetworkStatusMonitor networkMonitor;

	/*
	 * Due to Android OS restrictions, the service can be started in multiple ways.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int id)
	{
		// A restart of a sticky service may deliver a null intent, which maps to -2; an intent
		// without the extra gives -1, which falls to the default case and fails.
		int scanType = intent != null ? intent.getIntExtra("extra_data_starttype", -1) : -2;
		boolean success = false;
		
		// Leaving the switch with a plain break schedules the boot scan below.
		handled: {
			switch (scanType){
			// Boot completed: the plain break leaves only the switch, so control reaches the
			// boot-scan scheduling after it.
			case -10:
				break;

			case -9:
				// Re-reads the Wi-Fi state from the network monitor and reschedules idle work.
				onWifi = networkMonitor.status == NetworkStatusMonitor.NetworkStatus.WIFI_AVAILABLE;
				success = updateScanScheduling();
				break handled;

			case -8:
				// Losing power drops the idle conditions; success stays false, so the command ends
				// in onForegroundStopped and START_NOT_STICKY, and the service may stop. Screen on
				// at -6 works the same way.
				charging = false;
				updateScanScheduling();
				break handled;

			case -7:
				charging = true;
				success = updateScanScheduling();
				break handled;

			case -6:
				screenOff = false;
				updateScanScheduling();
				break handled;

			case -5:
				screenOff = true;
				success = updateScanScheduling();
				break handled;

			case -4:
			{
				String mountpoint = intent.getStringExtra("extra_data_mountpoint");
				if (mountpoint != null)
				{
					// Unmounted path removal; the two boolean flags are the reverse of those used
					// for a removed package at -3.
					scanManager.scheduleRemoval(mountpoint, false, true);
					success = true;
				}
				break handled;
			}

			case -3:
			{
				String removedPackageName = intent.getStringExtra("extra_data_pkgname");
				if (removedPackageName != null)
				{
					scanManager.scheduleRemoval(removedPackageName, true, false);
					success = true;
				}
				break handled;
			}

			case -2:
				// Succeeds only for a real null-intent restart, so that restart keeps
				// START_STICKY.
				success = intent == null;
				break handled;

			case 1:
			{
				/*
				 * Keeps the service alive and applies the notification icon and text.
				 */
				success = true;
				// Pins the service in the active state; an id of 0 keeps the current icon or text.
				scanActive = true;
				int iconId = intent.getIntExtra("extra_notification_icon_id", 0);
				int textId = intent.getIntExtra("extra_notification_text_id", 0);
				if (iconId != 0) {
					scanManager.notifications.icon = iconId;
				}
				if (textId != 0) {
					NotificationHelper helper = scanManager.notifications;
					helper.notificationText = helper.context.getResources().getString(textId);
				}
				break handled;
			}

			case 2:
			{
				String packagename = intent.getStringExtra("extra_data_pkgname");
				// Package scans run only while "ULSETT_a1" is true, and the manager's credentials
				// are checked before scheduling.
				if (packagename != null && settings.getBoolean("ULSETT_a1")) {
					boolean isUpdate = intent.getBooleanExtra("extra_data_is_update", false);
					ScanManagerImpl scanMan = scanManager;
					scanMan.checkCredentials();
					if (packagename != null) {
						// Scan type 1 goes to the primary scanner; media and idle scans use the
						// secondary one.
						scanMan.primaryScanner.scheduleScan(1, packagename, false, true, isUpdate);
					}
					success = true;
				}
				break handled;
			}

			case 3:
			{
				String mountpoint = intent.getStringExtra("extra_data_mountpoint");
				if (mountpoint != null)
				{
					// within the first minute after boot the boot scan is scheduled instead
					if (SystemClock.elapsedRealtime() < 60000L)
					{
						// This plain break exits the switch into the boot-scan code, so the boot
						// scan covers early mounts. For example, at 20000 ms uptime the boot scan
						// is posted with a 40000 ms delay, unless one already exists.
						break;
					}
					// Media scans also need "ULSETT_a2" enabled; otherwise success stays false.
					if (settings.getBoolean("ULSETT_a2"))
					{
						ScanManagerImpl scanMan = scanManager;
						if (mountpoint != null) {
							scanMan.secondaryScanner.scheduleScan(2, mountpoint, false, true, false);
						}
						success = true;
					}
				}
				break handled;
			}

			default:
				break handled;
			}

			// bootScanTask is never reset to null, so at most one boot scan is scheduled per
			// service instance, even if several boot or early-mount commands arrive.
			if (settings.getBoolean("ULSETT_a11") && bootScanTask == null)
			{
				scanActive = true;
				// wait one minute after boot before scanning
				int delay = (int) Math.max(0L, 60000L - SystemClock.elapsedRealtime());
				// The delay also becomes the interval, and with a null setting key run() treats
				// the last run as 0, so the elapsed time always exceeds it and the scan fires on
				// the first run.
				bootScanTask = new BootScanRunnable(delay);
				handler.postDelayed(bootScanTask, delay);
			}
		}
		
		// Failed or ignored commands try to stop the service and ask the system not to restart it.
		if (!success) {
			onForegroundStopped();
			return Service.START_NOT_STICKY;
		}
		
		return Service.START_STICKY;
	}
	
	/**
	 * Returns true only when a program is enabled and all three idle conditions hold. It first
	 * cancels the last idle job and removes pending posts, then either re-posts the tasks or
	 * releases the wake lock.
	 */
	private boolean updateScanScheduling() {
		boolean enabled = idleScanEnabled || telemetryEnabled;
		
		if (!enabled) return false;
		
		boolean success = false;
		
		final ScanManagerImpl scanMan = scanManager;
		long lastScanTime = lastIdleScanTime;
		if (lastScanTime > 0) {
			// The last idle scan job is cancelled on a new thread instead of the calling one.
			new IdleScanResetThread(scanMan, lastScanTime).start();
		}

		// Callbacks are removed before re-posting, so repeated events restart the countdowns
		// instead of stacking duplicate posts.
		if (handler != null && idleScanTask != null) handler.removeCallbacks(idleScanTask);
		if (handler != null && telemetryTask != null) handler.removeCallbacks(telemetryTask);
		
		if (screenOff && charging && onWifi) {
			success = true;
			scanActive = true;
			
			// Wake locks are reference counted by default, so checking isHeld keeps repeated calls
			// from acquiring more than once.
			if (!wakeLock.isHeld()) wakeLock.acquire();
			// Idle scan is checked 5 minutes (300000 ms) and telemetry 4 minutes (240000 ms) after
			// the conditions are met.
			if (idleScanEnabled) handler.postDelayed(idleScanTask, 300000L);
			if (telemetryEnabled) handler.postDelayed(telemetryTask, 240000L);
		} else if (wakeLock.isHeld()) {
			wakeLock.release();

			/*
			 * Do not pin this service to the active state.
			 */
			scanActive = false;
		}
		
		return success;
	}
	
	/**
	 * Base for one-shot or repeating work posted on the handler. run() measures time since a
	 * persisted timestamp and fires only when a full interval has passed.
	 */
	abstract class DelayedRunnable implements Runnable {
		
		private final String settingKey;
		private final int intervalMs;

		DelayedRunnable(String settingKey, int interval) {
			this.settingKey = settingKey;
			this.intervalMs = interval;
		}
		
		@Override
		public final void run() {
			long now = System.currentTimeMillis();
			long last = 0;
			
			// A null key leaves last at 0, so elapsed is the whole wall-clock time and the task
			// always fires.
			if (settingKey != null) last = settings.getLong(settingKey);
			
			long elapsed = now - last;
			long delay = intervalMs;
			
			if (elapsed >= intervalMs) {
				onDelayElapsed(elapsed);
			} else {
				// For example, with a 24 h interval (86400000 ms) and a last run 20 h ago, the
				// delay is 86400000 minus 72000000, which is 14400000 ms, or 4 h.
				delay = intervalMs + last - now;
			}
			
			// After firing, delay stays at the full interval. For the 24 h tasks that exceeds the
			// 12 h limit in shouldRepeat, so the next run comes from updateScanScheduling, not
			// from here.
			if (shouldRepeat(delay)) handler.postDelayed(this, delay);
		}

		abstract void onDelayElapsed(long elapsed);
		abstract boolean shouldRepeat(long delay);
	}

	/**
	 * Daily idle scan whose last-run time is read from "ULSETT_z17".
	 */
	class IdleScanRunnable extends DelayedRunnable {
		
		IdleScanRunnable()
		{
			super("ULSETT_z17", 86400000);
		}
		
		@Override
		void onDelayElapsed(long elapsed) {
			TelemetryStorage storage = TelemetryStorage.getInstance(getBaseContext());
			storage.recordIdleScanDelay(elapsed);

			// Idle scan type 6 runs on the secondary scanner; the returned value is kept so a
			// change in idle conditions can cancel it.
			lastIdleScanTime = scanManager.secondaryScanner.scheduleScan(6, null, false, true, false);
		}
		
		@Override
		boolean shouldRepeat(long delay) {
			// Re-posts only when the remaining wait is at most 12 h (43200000 ms), recording that
			// wait in telemetry.
			if (delay <= 43200000L) {
				TelemetryStorage storage = TelemetryStorage.getInstance(getBaseContext());
				storage.recordIdleScanWait(delay);
				
				return true;
			}
			return false;
		}
	}
	
	/**
	 * Daily telemetry upload; unlike the idle scan, it writes its own "ULSETT_z20" timestamp, and
	 * only after a successful send.
	 */
	class TelemetryRunnable extends DelayedRunnable {
		TelemetryRunnable() {
			super("ULSETT_z20", 86400000);
		}
		
		/**
		 * Runs on its own thread. endSnapshot is always called with the outcome: success is false
		 * when nothing was drained, when sending fails or when a CertificateException is caught.
		 */
		private Runnable sendTask = new Runnable() {

			@Override
			public void run() {
				TelemetryStorage storage = TelemetryStorage.getInstance(getOuter().getBaseContext());
				boolean success = false;
				try {
					UltralightTelemetry telemetry = storage.drainTelemetry();
					if (telemetry != null) {
						success = new TelemetrySender(getOuter().getBaseContext())
							.sendTelemetry(ServiceConnectionParameterFactory.create(), telemetry);
						if (success) getOuter().settings.setLong("ULSETT_z20", new Date().getTime());
					}
				} catch (CertificateException e) {
					e.printStackTrace();
				} finally {
					storage.endSnapshot(success);
				}
			}
		};

		/**
		 * Gives the anonymous sendTask access to the enclosing service's context and settings.
		 */
		UltralightService getOuter() {
			return UltralightService.this;
		}

		@Override
		void onDelayElapsed(long elapsed) {
			// Each firing starts a new thread, so the network send does not run on the handler's
			// thread.
			new Thread(sendTask).start();
		}

		@Override
		boolean shouldRepeat(long delay) {
			return delay <= 43200000L;
		}
	}
	
	/**
	 * Set once in onStartCommand and never cleared.
	 */
	private BootScanRunnable bootScanTask;
	
	/**
	 * One-shot boot scan: shouldRepeat is always false, and the null key makes it fire on its
	 * first run.
	 */
	class BootScanRunnable extends DelayedRunnable {
		private UltralightService owner;
		
		BootScanRunnable(int delay) {
			super(null, delay);
			owner = UltralightService.this ;
		}
		
		@Override
		boolean shouldRepeat(long delay) {
			return false;
		}

		@Override
		void onDelayElapsed(long elapsed) {
			ScanManagerImpl scanMan = owner.scanManager;
			scanMan.checkCredentials();
			// Boot scan type 7 on the secondary scanner, after a credential check.
			scanMan.secondaryScanner.scheduleScan(7, null, false, false, false);
			// Idle scan conditions keep the service active while the wake lock is held.
			if (owner.wakeLock == null || !owner.wakeLock.isHeld()) {
				// Releasing the pin does not stop the service here; that happens at the next
				// onForegroundStopped call.
				owner.scanActive = false;
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		if (intent != null)
		{
			// The static ScanManagerImpl.running flag also makes the base class skip
			// startForeground and stopForeground.
			ScanManagerImpl.running = intent.getBooleanExtra("extra_junit_test", false);
		}

		isBound = true;
		// While a client is bound, isBound keeps the service alive instead of scanActive.
		scanActive = false;
		return scanManager.asBinder();
	}

	/*
	 * Stops the service on unbind unless an idle scan keeps it awake.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		isBound = false;
		// While the wake lock is held the idle conditions still hold, so the service stays up
		// after the client leaves.
		if (wakeLock == null || !wakeLock.isHeld()) {
			onForegroundStopped();
		}
		return false; // there are no 'rebind' clients
	}

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			// If the manager cannot be built, the service stops itself and the failure surfaces as
			// a fatal runtime exception.
			scanManager = new ScanManagerImpl(getBaseContext(), this);
		} catch (CertificateException e) {
			stopSelf();
			throw new UltralightFatalInitializationException("Certificate configuration error.", e);
		}
		
		settings = PersistentStorage.getInstance();
		
		// Changes to either program flag are reported through onSettingChanged.
		settings.addListener("ULSETT_a1", this);
		settings.addListener("ULSETT_a5", this);
		
		idleScanEnabled = settings.getBoolean("ULSETT_a1");
		telemetryEnabled = settings.getBoolean("ULSETT_a5");
		
		ReleaseLogger.info("Starting service.");
		
		// The doorman URL and the key settings exclude each other. With the URL set neither key
		// may be set; without it both must be. Since both keys are null here, an empty URL
		// resource fails startup.
		boolean doormanConfigured = !TextUtils.isEmpty(getString(R.string.ultralight_doorman_url));
		boolean imeiKeyConfigured = !TextUtils.isEmpty(null);
		boolean macAddrKeyConfigured = !TextUtils.isEmpty(null);
		boolean certConfigured = !TextUtils.isEmpty("MIIDdzCCAl+gAwIBAgIEAgAAuTANBgkqhkiG9w0BAQUFADBaMQswCQYDVQQGEwJJRTESMBAGA1UEChMJQmFsdGltb3JlMRMwEQYDVQQLEwpDeWJlclRydXN0MSIwIAYDVQQDExlCYWx0aW1vcmUgQ3liZXJUcnVzdCBSb290MB4XDTAwMDUxMjE4NDYwMFoXDTI1MDUxMjIzNTkwMFowWjELMAkGA1UEBhMCSUUxEjAQBgNVBAoTCUJhbHRpbW9yZTETMBEGA1UECxMKQ3liZXJUcnVzdDEiMCAGA1UEAxMZQmFsdGltb3JlIEN5YmVyVHJ1c3QgUm9vdDCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAKMEuyKrmD1X6CZymrV51Cni4eiVgLGw41uOKymaZN+hXe2wCQVt2yguzmKiYv60iNoS6zjrIZ3AQSsBUnuId9Mcj8e6uYi1agnnc+gRQKfRzMpijS3ljwumUNKoUMMo6vWrJYeKmpYcqWe4PwzV9/lSEy/CG9VwcPCPwBLKBsua4dnKM3p31vjsufFoREJIE9LAwqSuXmD+tqYF/LTdB1kC1FkYmGP1pWPgkAx9XbIGevOF6uvUA65ehD5f/xXtabz5OTZydc93Uk3zyZAsuT3lySNTPx8kmCFcB5kpvcY67Oduhjprl3RjM71oGDHweI12v/yejl0qhqdNkNwnGjkCAwEAAaNFMEMwHQYDVR0OBBYEFOWdWTCCR1jMrPoIVDaGezq1BE3wMBIGA1UdEwEB/wQIMAYBAf8CAQMwDgYDVR0PAQH/BAQDAgEGMA0GCSqGSIb3DQEBBQUAA4IBAQCFDF2O5G9RaEIFoN27TyclhAO992T9Ldcw46QQF+vaKSm2eT929hkTI7gQCvlYpNRhcL0EYWoSihfVCr3FvDB81ukMJY2GQE/szKN+OMY3EU/t3WgxjkzSswF07r51XgdIGn9w/xZchMB5hbgF/X++ZRGjD8ACtPhSNzkE1akxehi/oCr0Epn3o0WC4zxe9Z2etciefC7IpJ5OCBRLbf1wbWsaY71k5h+3zvDyny67G7fyUIhzksLi4xaNmjICq44Y3ekQEe5+NauQrz4wlHrQMz2nZQ/1/I6eYs9HRCwBXbsdtTLSR9I4LtD+gdwyah617jzV/OeBHRnDJELqYzmp");
		boolean hostConfigured = !TextUtils.isEmpty("scan.example");
		
		if (doormanConfigured) {
			if (imeiKeyConfigured || macAddrKeyConfigured) throw new UltralightFatalInitializationException("Configuration error.", null);
		} else {
			if (!imeiKeyConfigured || !macAddrKeyConfigured) throw new UltralightFatalInitializationException("Configuration error.", null);	
		}
		
		// Startup needs at least one of the certificate or the host to be non-empty.
		if (!certConfigured && !hostConfigured) throw new UltralightFatalInitializationException("Configuration error.", null);	
		
		networkMonitor = NetworkStatusMonitor.getInstance();
		networkMonitor.activate(this);
		
		handler = new Handler();
		idleScanTask = new UltralightService.IdleScanRunnable();
		telemetryTask = new TelemetryRunnable();
		
		// Receivers and locks are set up only when a program is enabled; otherwise
		// onSettingChanged does it when one is switched on.
		if (idleScanEnabled || telemetryEnabled) {
			registerReceivers();
			acquireLocks();
		}
	}

	private void acquireLocks() {
		WifiManager wifiman = (WifiManager) getBaseContext().getSystemService(WIFI_SERVICE);
		
		if (wifiman != null) {
			wifiLock = wifiman.createWifiLock(WifiManager.WIFI_MODE_FULL, "FS_UL_wifilock");
			// The Wi-Fi lock is held from here until destroy, self-stop or both programs being
			// disabled. The wake lock is only created here and is acquired later by
			// updateScanScheduling.
			wifiLock.acquire();
	    
			PowerManager pm = (PowerManager) getBaseContext().getSystemService(POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FS_UL_wakelock");
		}
	}
	
	private void registerReceivers() {
		IntentFilter screenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		screenOffFilter.addAction(Intent.ACTION_SCREEN_ON);
		systemEventListener = new SystemEventListener();
		// Screen events reach SystemEventListener, which starts this service again with -5 or -6.
		this.registerReceiver(systemEventListener, screenOffFilter);
		
		IntentFilter chargingFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Registering a null receiver only returns the current sticky battery intent, giving the
		// charging state at once without a lasting registration.
		Intent batteryStatus = getBaseContext().registerReceiver(null, chargingFilter);
		int status;
		if (batteryStatus == null) {
			status = BatteryManager.BATTERY_STATUS_UNKNOWN;
		} else {
			status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		}
		// A full battery counts as charging, so a device left on its charger stays eligible for
		// idle work.
		charging = status == BatteryManager.BATTERY_STATUS_CHARGING
				|| status == BatteryManager.BATTERY_STATUS_FULL;

		onWifi = networkMonitor.status == NetworkStatusMonitor.NetworkStatus.WIFI_AVAILABLE;
	}

	@Override
	public void onDestroy() {
		// Pending posts are removed before the locks are released, so no queued task can
		// re-acquire the wake lock.
		super.onDestroy();
		ReleaseLogger.info("Stopping service.");
		settings.removeListener("ULSETT_a1", this);
		settings.removeListener("ULSETT_a5", this);
		networkMonitor.deactivate();
		handler.removeCallbacksAndMessages(null);
		if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
		if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
		
		ScanManagerImpl service = scanManager;
		
		//No more notification broadcasting needed
		service.statusCallbacks.kill();
		// After the callback lists are killed, the scanners are shut down on a separate thread.
		service.deleteCallbacks.kill();
		
		//Shut down the manager
		new ScanManagerShutdownThread(service).start();
		
		try {
			// Fails with IllegalArgumentException when the receiver was never registered, which
			// happens when no program was enabled.
			unregisterReceiver(this.systemEventListener);
		} catch (IllegalArgumentException e) // swallow exception, if the receiver isn't registered
		{
		}
	}

	/*
	 * Stops the service when it is neither busy, in foreground state nor bound.
	 */
	@Override
	protected final void onForegroundStopped()
	{
		// Stops only when none of the three keep-alive conditions holds, and releases both locks
		// in that case.
		if (!scanActive && !isForeground && !isBound) {
			this.stopSelf();
			
			if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
			if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
			
			stopped = true;
		}
	}
	

	@Override
	public final void onSettingChanged(String key, Serializable value) {
		// Acts only on transitions. Off to on registers receivers and gets the locks. Any change
		// that leaves both off removes the tasks, releases the locks and unregisters the receiver.
		// On to on changes nothing else.
		boolean prevPrgramEnabled = idleScanEnabled || telemetryEnabled;
		if ("ULSETT_a5".equals(key)) {
			this.telemetryEnabled = (Boolean) value;
		} else if ("ULSETT_a1".equals(key)) {
			this.idleScanEnabled = (Boolean) value;
		}

		boolean nextPrgramEnabled = idleScanEnabled || telemetryEnabled;
		
		if (!prevPrgramEnabled && nextPrgramEnabled) {
			registerReceivers();
			acquireLocks();
			return;
		}
		
		if (!nextPrgramEnabled) {
			handler.removeCallbacks(idleScanTask);
			handler.removeCallbacks(telemetryTask);
			if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
			if (wakeLock != null && wifiLock.isHeld()) wifiLock.release();
			
			try {
				unregisterReceiver(this.systemEventListener);
			} catch (IllegalArgumentException e) {} // swallow exception due to receiver already being unregistered
		}
	}

	/*
	 * Stops the idle scan job started at the given id, since the idle conditions changed.
	 */
	static class IdleScanResetThread extends Thread
	{
		private final ScanManagerImpl manager;
		private final long job;

		/**
		 * Carries the job value from lastIdleScanTime to cancelJob on the secondary scanner.
		 */
		IdleScanResetThread(ScanManagerImpl manager, long job)
		{
			this.manager = manager;
			this.job = job;
		}

		@Override
		public void run()
		{
			manager.secondaryScanner.cancelJob(job);
		}
	}

	/*
	 * Cancels all jobs and ends the scanner threads.
	 */
	static class ScanManagerShutdownThread extends Thread
	{
		private final ScanManagerImpl manager;

		ScanManagerShutdownThread(ScanManagerImpl manager)
		{
			this.manager = manager;
		}

		@Override
		public void run()
		{
			// Each scanner's jobs are cancelled before its thread is interrupted, primary first,
			// then secondary.
			manager.primaryScanner.cancelAll();
			manager.primaryScanner.thread.interrupt();
			manager.secondaryScanner.cancelAll();
			manager.secondaryScanner.thread.interrupt();
		}
	}
}

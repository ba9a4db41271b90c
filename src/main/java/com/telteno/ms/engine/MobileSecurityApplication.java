/*
 * Application class that prepares the main process and then runs startup, reporting the outcome as
 * an integer init state to registered observers. attachBaseContext records the singleton, loads
 * native code, creates the encryptor, installs the crash handler, and deletes every database when
 * the stored settings come from a newer app version; it runs before onCreate, so the wipe happens
 * before any settings are read. onCreate runs initialize on a new thread when no saved date
 * exists, otherwise inline, and the inlineInit flag then decides whether the guardian starter runs
 * on the calling thread or on its own. initialize and runInitChecks write initState; setInitState
 * and addInitObserver share it and the observer list under the object's lock.
 */
package com.telteno.ms.engine;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.text.TextUtils;

import com.telteno.browser.BrowserApp;
import com.telteno.common.AssetsHandler;
import com.telteno.common.DateUtils;
import com.telteno.common.DeviceInformation;
import com.telteno.common.FileNameProvider;
import com.telteno.common.Guardian;
import com.telteno.common.NativeLibrary;
import com.telteno.common.PackageUtility;
import com.telteno.common.ProcessUtil;
import com.telteno.common.Utility;
import com.telteno.core.RuntimeEngine;
import com.telteno.core.SubscriptionManager;
import com.telteno.ms.browserhistory.SafeBrowsingService;
import com.telteno.ms.cryptography.DataEncryptor;
import com.telteno.ms.settings.ApplicationInfoProvider;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.tracking.TrackingHelper;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class MobileSecurityApplication extends Application implements Runnable {
	/**
	 * Set in every process, including those that stop early in attachBaseContext.
	 */
	private static MobileSecurityApplication instance = null;
	
	/**
	 * Returns null until attachBaseContext has run.
	 */
	public static MobileSecurityApplication getInstance() {
		return instance;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Assigned before anything else so code reached from later steps, such as the crash
		// report, can find the application.
		instance = this;

		// Native libraries, the encryptor, lifecycle callbacks and the crash handler are set up
		// only in the main process, and native libraries are skipped on Android TV.
		if (isMainProcess(base)) {
			/* Load libraries. */
			if (!(DeviceInformation.isAndroidTv(this)))
				NativeLibrary.loadLibraries();

			this.dataEncryptor = new DataEncryptor();
			
			registerActivityLifecycleCallbacks(SecurityCodeCache.getInstance());

			File externalStorageDirectory = Environment.getExternalStorageDirectory();
			Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
			// The previous default handler is chained, and reports go to the external storage
			// root, the same place sendCrashLog searches.
			Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(externalStorageDirectory.getAbsolutePath(), oldHandler));
		}

		if (!isMainProcess(base))
			return;

		// With no databases there is nothing to compare, so a fresh install skips the version
		// check.
		if (databaseList().length==0) {
			return;
		}
		
		SQLiteDatabase db;
		try {
			// If the settings database cannot be opened, the wipe is skipped entirely.
			db = SQLiteDatabase.openDatabase(base.getDatabasePath("FsmsSettings.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		} catch (SQLiteException e) {
			return;
		}
		Cursor cursor = null;
		boolean dataUpgrade = false;
		try {
			cursor = db.query("settings", null, null, null, null, null, null);
			// Only the first row of the settings table is read; an empty table leaves dataUpgrade
			// false.
			if (cursor.moveToFirst()) {
				int colIndex = cursor.getColumnIndex(ApplicationSettings.Key.APP_VERSION.columnName);
				if (colIndex != -1) {
					int appVersionCode = cursor.getInt(colIndex);
					// A stored version code above the installed one means the data comes from a
					// newer build; for example stored 200 and installed 150 deletes all databases
					// below.
					if (appVersionCode > PackageUtility.getVersionCode(base)) {
						dataUpgrade = true;
					}
				} else {
					// Without the version column, the SQLite user version is compared with a fixed
					// threshold instead, and two entries are cleared from the UltraLightPrefs
					// preferences.
					if (db.getVersion() > (15400000)) {
						dataUpgrade = true; // no app version column
					}
					SharedPreferences prefs = getSharedPreferences("UltraLightPrefs", MODE_PRIVATE);
					if (prefs != null) {
						prefs.edit().remove("datadir").remove("libpath").commit();
					}
				}
			}
		} catch (SQLException e) {
		} finally {
			if (cursor != null)
				cursor.close();
			if (db != null)
				db.close();
		}
		if (dataUpgrade) {
			// Databases are deleted only after the cursor and connection above have been closed.
			String[] databases = databaseList();
			for (String name : databases) {
				deleteDatabase(name);
			}
		}

	}
	
	/**
	 * Finds this pid among running processes and treats it as main when its name equals the
	 * package name; returns true when the pid is not listed.
	 */
	private static boolean isMainProcess(Context base) {
		int pid = android.os.Process.myPid();
		ActivityManager manager = (ActivityManager) base.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
			if (processInfo.pid == pid) {
				return base.getPackageName().equals(processInfo.processName);
			}
		}

		return true;
	}

	/**
	 * Created only in the main process, so it stays null in other processes.
	 */
	public DataEncryptor dataEncryptor;
	/**
	 * Filled by hasConflictingApp with the package name and label of the first conflicting app and
	 * passed to every observer callback; null until a conflict is found.
	 */
	private CharSequence[] conflictingAppInfo = null;

	@Override
	public void onCreate() {
		super.onCreate();

		final boolean isInBrowser = ":web".equals("");
		// In processes other than the main one only the browser component is initialized, and
		// startup stops here.
		if (isInBrowser || !isMainProcess(this)) {
			BrowserApp.init(this);
			if (!isInBrowser) {
				return;
			}
		}

		// With no saved date, initialize runs on a background thread; otherwise inlineInit is set
		// first, so startGuardian also runs on the calling thread.
		if(DateUtils.isUnset(ApplicationSettings.getInstance().getSavedDate())) {
			
			Thread initThread = new Thread(this);
			initThread.start();

		} else {
			inlineInit = true;
			initialize();
		}
	}

	private static void failWithGuardianShutdown(IOException e) {
		Guardian.getInstance().stopGuardian();
		// Stops the guardian and rethrows unchecked, which aborts initialize before startGuardian
		// is reached.
		throw new RuntimeException("Shutting down guardian and throwing exception " + e.getMessage(), e);
	}

	/**
	 * Stops the guardian and exits the process.
	 */
	public static void shutdown() {
		Guardian.getInstance().stopGuardian();
		System.exit(0);
	}

	@Override
	public void run() {
		initialize();
	}

	private void initialize() {
		TrackingHelper.getInstance().track(25, new Object[0]);

		boolean appVersionChanged = false;
		ApplicationSettings settings = ApplicationSettings.getInstance();
		// A stored version that differs in either direction from the installed code counts as a
		// change.
		int previousAppVersion = settings.getInteger(ApplicationSettings.Key.APP_VERSION).intValue();
		int newAppVersion = PackageUtility.getVersionCode(instance);
		if (newAppVersion != previousAppVersion)
			appVersionChanged = true;
		
		if(!DeviceInformation.isAndroidTv(this)){
			if (appVersionChanged) {
				FileNameProvider fileNameProvider = new FileNameProvider(this);
				AssetsHandler assetsHandler = new AssetsHandler();
	
				try {
					// On a version change, running guardian processes are killed and the guardian
					// is reinstalled from assets before it is started.
					ProcessUtil.killProcessesByName("guardian");
					NativeLibrary.installGuardian(assetsHandler, fileNameProvider);
				} catch (IOException e) {
					failWithGuardianShutdown(e);
				}
				startGuardian();
			} else {
				startGuardian();
			}
		}

		if (appVersionChanged) {
			/* Reset stats. */
			RuntimeEngine.getInstance().localStats.reset();
		}

		/* check that we are running on the correct device */
		if (DeviceInformation.matchesDeviceModel(getString(R.string.block_device)) && DeviceInformation.matchesManufacturer(getString(R.string.block_device_manufacturer))) {
			// When the required package is disabled, the state is set to -2 and startup stops, so
			// the new app version is not stored either.
			if (!DeviceInformation.isPackageEnabled(this, getString(R.string.block_device_enable_package))) {
				setInitState(-2);
				return;
			}

			int newApiVersion = DeviceInformation.getSdkVersion();
			int oldApiVersion = settings.getInteger(ApplicationSettings.Key.LAST_KNOWN_OS_API_VERSION).intValue();
			// A stored value of 0 means no API level was recorded yet; for example stored 28 and
			// current 29 clears usage data, while stored 0 only records 29.
			if (oldApiVersion != 0 && oldApiVersion != newApiVersion) {
				/* OS update, reset usage-based things. */
				RuntimeEngine.getInstance().getApplicationControl().clearUsage();
				SafeBrowsingService.clearUsageStats(oldApiVersion); /* Clear browser usage stats. */
			}
			settings.putInteger(ApplicationSettings.Key.LAST_KNOWN_OS_API_VERSION, newApiVersion);

			FsmsUpdateInformation updateInfo = FsmsUpdateInformation.getInstance(this);
			// The engine starts only when the service state is defined, and it receives the
			// version-change flag.
			if (updateInfo.getServiceState() != ServiceState.Undefined) {
				RuntimeEngine.getInstance().start(true, appVersionChanged);
			}

			if (instance.getResources().getBoolean(R.bool.enable_sim_states)) {
				/* enable SIM state changed receiver */
				ComponentName name = new ComponentName(instance, OnSimStateChangedReceiver.class);
				Utility.setComponentEnabled(instance, name, true);
			}

			// Any non-empty value of this resource disables the component.
			if (getString(R.string.legacy_disable_component_info_class).length() > 0) {
				/* disable the ApplicationInfoProvider component */
				ComponentName name = new ComponentName(instance, ApplicationInfoProvider.class);
				Utility.setComponentEnabled(instance, name, false);
			}

			// runInitChecks writes initState without notifying anyone; setInitState then sends
			// that value to all observers.
			runInitChecks();
			setInitState(this.initState);

			if (appVersionChanged) {
				// The new version is stored only after the checks, so any early return above
				// leaves the change visible on the next start.
				settings.putInteger(ApplicationSettings.Key.APP_VERSION, newAppVersion);
				// A previous version of 0 is treated as a first install, so safe browsing is reset
				// only on a real update.
				if (previousAppVersion > 0) {
					/* reset safe browsing */
					RuntimeEngine.getInstance().resetSafeBrowsing();
				}
			}

			/*
			 * After an upgrade, copy the license key to the safe activation code if it is missing.
			 */
			if (getResources().getBoolean(R.bool.app_migrate_subscription_id_required) && previousAppVersion > 0 && newAppVersion > previousAppVersion) {
				String prevSubId = settings.getString(ApplicationSettings.Key.SAFE_ACTIVATION_CODE);
				String subId = updateInfo.getLicenseKey();

				if (TextUtils.isEmpty(prevSubId) && !TextUtils.isEmpty(subId)) {
					settings.putString(ApplicationSettings.Key.SAFE_ACTIVATION_CODE, subId);
				}
			}
			return;
		}
		/* device check did not match */
		setInitState(-3);
	}

	public interface IApplicationInitObserver {
		/**
		 * moreInfo is the conflicting app's package name and label, or null when no conflict was
		 * recorded.
		 */
		void onInitStateChanged(int newState, CharSequence[] moreInfo);
	}

	private synchronized void setInitState(int state) {
		initState = state;
		// Iterates over a copy, so an observer can add or remove observers from inside its
		// callback without breaking the loop.
		for (IApplicationInitObserver observer : new LinkedList<IApplicationInitObserver>(initObservers))
			observer.onInitStateChanged(initState, conflictingAppInfo);
	}

	public final synchronized void addInitObserver(IApplicationInitObserver observer) {
		initObservers.add(observer);
		// A new observer gets the current state at once when startup has finished; error states of
		// -100 or below first rerun the checks, and the new result goes only to this observer.
		if (initState != 0) {
			if (initState <= -100) {
				/*
				 * In case there has been error we might want to run the checks again..
				 */
				runInitChecks();
			}
			observer.onInitStateChanged(initState, conflictingAppInfo);
		}
	}
	
	public final synchronized void removeInitObserver(IApplicationInitObserver observer) {
		initObservers.remove(observer);
	}
	
	public final synchronized boolean isInitialized() { 
		// True for success and error states alike; only 0 means startup has not reported yet.
		return initState != 0;
	}
	
	private void startGuardian() {
		final MobileSecurityApplication app = this;
		Thread guardianStarter = new Thread() {
			@Override
			public void run() {
				Guardian.getInstance().startGuardian(app);
			}
		};

		// Nothing starts while the service state is Undefined.
		boolean licensed = SubscriptionManager.getInstance().updateInformation.getServiceState() != ServiceState.Undefined;
		if (licensed) {
			// On the background init thread the guardian gets its own thread; on the inline path
			// it starts on the calling thread.
			if (!inlineInit) {
				guardianStarter.start();
			} else {
				guardianStarter.run();
			}
		}
	}
	
	public final boolean hasConflictingApp() {

		boolean licensed = SubscriptionManager.getInstance().updateInformation.getServiceState() != ServiceState.Undefined;
		// A defined service state skips the scan and never reports a conflict.
		if (licensed) 
			return false;
		
		PackageManager pm = getPackageManager();
		List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
		String myPackage = getPackageName();
		
		for (ApplicationInfo appInfo : apps) {
			if (appInfo.packageName.equals("com.telteno.browser") ||
				appInfo.packageName.startsWith("com.telteno.ms.") ||
				appInfo.packageName.equals("com.telteno.tablet.security"))
			{
				// The app's own package is excluded; the first other match is recorded and ends
				// the scan.
				if (!appInfo.packageName.equals(myPackage)) {
					conflictingAppInfo = new CharSequence[] {appInfo.packageName, appInfo.loadLabel(pm)};
					return true;
				}
			}
		}
		return false;
	}
	
	public final void runInitChecks() {
		// Starts as success and is overwritten by the first failing check: -101 for a conflicting
		// app, then -100 for a subscriber pattern mismatch.
		initState = 1;
		if (hasConflictingApp()) {
			initState = -101;
			return;
		}
		
		/* check that flavor matches the subscription name */
		if (!DeviceInformation.matchesSubscriberIdPattern(getResources().getBoolean(R.bool.enable_sim_states), getResources().getString(R.string.subscription_id_pattern), this)) {
			initState = -100;
			return;
		}
	}
	
	/**
	 * Volatile because the background init thread and other threads read and write it, not all of
	 * them under the lock.
	 */
	private volatile int initState = 0;
	
	private LinkedList<IApplicationInitObserver> initObservers = new LinkedList<IApplicationInitObserver>();
	
	/**
	 * Set only in onCreate just before the inline initialize call.
	 */
	private boolean inlineInit = false;
}

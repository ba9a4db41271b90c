/*
 * Connects the app to the UltralightService scan service and drives its scanners. connectService
 * starts and binds the service, and the connection callback stores the IScanManager and posts
 * MSG_INIT_1 to a main-thread Handler. handleMessage then finishes setup and reports success or
 * failure to the RuntimeEngine. The public methods, handleMessage and the connection callbacks all
 * lock this instance. Settings changes arrive through onSettingChanged; they toggle the
 * ScannerFeature values and are applied to the service on the main thread.
 */
package com.telteno.antivirus;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.telteno.common.NotificationPendingIntent;
import com.telteno.core.RuntimeEngine;
import com.telteno.core.feature.Feature;
import com.telteno.ms.R;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ApplicationSettings.Key;
import com.telteno.ms.settings.ApplicationSettingsNotifier;
import com.telteno.ms.ui.ScanEventHandler;
import com.telteno.ufo.IDeleteStatusCallback;
import com.telteno.ufo.IScanManager;
import com.telteno.ufo.UltralightService;

import java.util.ArrayList;
import java.util.List;

/**
 * Service based on the Scan Subsystem
 * (UltralightService) {@link UltralightService}. Responsible for interacting
 * with {@link IScanManager}.
 * 
 */
public class AvFeature implements Handler.Callback,
      ApplicationSettingsNotifier.OnSettingsChangedListener {
   private MobileSecurityApplication application = null;
   /**
    * Set in onServiceConnected and cleared on disconnect or after a failed init; the query methods
    * return their default when it is null.
    */
   private volatile IScanManager scanManager = null;
   /**
    * Holds one of the SERVICE_STATE_* values; CONNECTED is set only inside MSG_INIT_1, so a
    * freshly bound service stays CONNECTING until that message runs.
    */
   private volatile int serviceState = 0;
   /**
    * Bound to the main looper, so every MSG_* case runs on the main thread whichever thread posts
    * it.
    */
   private final Handler handler;
   private final ApplicationSettings settings;
   private final ScanEventHandler scanEventHandler;
   /**
    * Stays empty until MSG_INIT_1 reads the module name from the service.
    */
   private String version = "";
   private final RuntimeEngine engine;

   private static final int SERVICE_STATE_DISCONNECTED = 0;
   private static final int SERVICE_STATE_CONNECTING = 1;
   private static final int SERVICE_STATE_CONNECTED = 2;

   /**
    * A successful startup runs MSG_INIT_1 then MSG_INIT_2; a failed one runs MSG_INIT_WARNING then
    * MSG_INIT_ERROR.
    */
   private static final int MSG_INIT_1 = 1;
   private static final int MSG_SETTINGS_CHANGED = 2;
   private static final int MSG_SETTINGS_SCAN_SCHEDULE_CHANGED = 3;
   private static final int MSG_INIT_WARNING = 5;
   private static final int MSG_INIT_2 = 6;
   private static final int MSG_INIT_ERROR = 7;
   private static final int MSG_SCAN_PATHS = 8;
   private static final int MSG_SCAN_PACKAGES = 9;

   /**
    * Listener used to propagate information when AvFeature is initialized.
    * 
    */
   public static interface InitListener {
      /**
       * The handler's MSG_INIT_2 and MSG_INIT_ERROR cases call methods with these names on the
       * RuntimeEngine.
       */
      void onInitialized(AvFeature instance);

      void onInitFailed();
   }

   /**
    * Main class for implementing various scan features.
    * 
    * @param engine instance of {@link RuntimeEngine}, informed on feature
    *           initialization
    * @param application instance of the application context
    */
   public AvFeature(RuntimeEngine engine, MobileSecurityApplication application) {
      this.engine = engine;
      this.application = application;
      // Passing this as the callback routes every message to handleMessage.
      handler = new Handler(Looper.getMainLooper(), this);
      settings = ApplicationSettings.getInstance();
      // Registered at once, so settings changes reach onSettingChanged even before the service
      // connects.
      ApplicationSettingsNotifier.getInstance().addListener(this);
      scanEventHandler = new ScanEventHandler();
      // Every scanner is off while the anti-virus feature is inactive; boot and scheduled scans
      // also need their own settings turned on.
      final boolean isAntiVirusEnabled =
            Feature.ANTI_VIRUS.isActive(this.application);
      ScannerFeature.BOOT_SCAN.setEnabled(isAntiVirusEnabled
            && settings
               .getBoolean(ApplicationSettings.Key.IS_BOOT_SCAN_ENABLED)
               .booleanValue());
      ScannerFeature.SD_CARD_SCAN.setEnabled(isAntiVirusEnabled);
      ScannerFeature.ON_INSTALL_SCAN.setEnabled(isAntiVirusEnabled);
      ScannerFeature.DOWNLOAD_SCAN.setEnabled(isAntiVirusEnabled);
      ScannerFeature.SCHEDULED_SCAN
            .setEnabled(isAntiVirusEnabled && settings.isScheduledScanEnabled());
   }

   /**
    * Binds the service. If service connected sends
    * {@link InitListener#onInitialized(AvFeature)} if initialization failed
    * sends {@link InitListener#onInitFailed()}
    */
   public synchronized final void connectService() {
      // Only a disconnected instance starts and binds. A call while CONNECTING does nothing, and a
      // call while CONNECTED just repeats the success report through MSG_INIT_2.
      if (serviceState == SERVICE_STATE_DISCONNECTED) {
         final Intent i =
               new Intent(application, UltralightService.class);
         i.putExtra("extra_data_starttype", 1);
         i.putExtra("extra_notification_icon_id",
               R.drawable.ic_notification);
         i.putExtra("extra_notification_text_id",
               R.string.msg_scan_subsystem_running);         
         application.startService(i);
         // The same Intent is reused for binding, but without the start-type extra that
         // startService received.
         i.removeExtra("extra_data_starttype");
         application.bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
         serviceState = SERVICE_STATE_CONNECTING;
      } else if (serviceState == SERVICE_STATE_CONNECTED) {
         handler.sendEmptyMessage(MSG_INIT_2);
      }
   }

   /**
    * Disconnects and unbinds service.
    */
   private synchronized void disconnectService() {
      // The scan callback is unregistered before unbinding; a RemoteException there does not stop
      // the unbind.
      if (serviceState != SERVICE_STATE_DISCONNECTED) {
         try {
            scanManager.unregisterScanCallback(scanEventHandler);
         } catch (final RemoteException e) {
         }
         application.unbindService(serviceConnection);
         serviceState = SERVICE_STATE_DISCONNECTED;
         scanManager = null;
      }
   }

   /**
    * Suspends scan for an indefinite time, can be resumed setting scan settings
    * again.
    */
   public synchronized final void suspendScanning() {
      if (scanManager != null) {
         try {
            scanManager.setScanInterval(Long.MAX_VALUE);
         } catch (final RemoteException e) {

         }
      }
   }

   /**
    * Gets whether Scan Subsystem is idle or not.
    * 
    * @return if feature is idle, also true when the scan manager is not available
    */
   public synchronized final boolean isScanIdle() {
      // A RemoteException from either remote call also leaves the result as idle.
      boolean ret = true;
      if (scanManager != null) {
         try {
            // Hands the service the same notification intent that MSG_INIT_1 uses, then reads the
            // remaining time.
            final Intent i =
                  NotificationPendingIntent.getIntent(application, -24);
            scanManager.startScanFromIntent(i);
            // check if scan is rescheduled
            ret = (scanManager.getRemainingTime(false) == 0);
         } catch (final RemoteException e) {
         }
      }
      return ret;
   }

   /**
    * Checks if there is any scanner jobs with status pending.
    * 
    * @return true if there are pending jobs, otherwise false
    */
   public static boolean hasPendingJobs() {
      // Static and independent of the bound service: it queries the app's ScanContentProvider
      // directly on the caller's thread.
      final Context ctx = MobileSecurityApplication.getInstance();
      boolean ret = false;
      final Uri target =
            Uri.parse("content://" + ctx.getPackageName()
                  + ".ScanContentProvider/jobs");
      final String[] projection =
            {
               "c1", "c2"
            };
      final String SELECTION_FILTER = "c1 = ? AND c2 = ?";
      final String[] selectionParams =
            {
                  // job type
                  Integer.toString(5),
                  // job status
                  Integer.toString(1)
            };
      final Cursor cursor =
            ctx.getContentResolver().query(target, projection,
                  SELECTION_FILTER, selectionParams, null);
      if (cursor != null) {
         // moveToFirst is true when at least one job row has c1 = 5 and c2 = 1.
         ret = cursor.moveToFirst();
         cursor.close();
      }
      return ret;
   }

   /**
    * Checks a file.
    * 
    * @param filePath path of the file to check
    * @return false if file is found to be infected, otherwise true (also when
    *         it cannot be checked)
    */
   public synchronized final boolean checkFile(final String filePath) {
      boolean ret = true;
      if (scanManager != null) {
         try {
            // file is clean when checksum is 0.
            ret = (scanManager.getFileChecksum(filePath, false) == 0);
         } catch (final RemoteException e) {
         }
      }
      return ret;
   }

   /**
    * Reports infections
    * 
    * @param infections infections to report
    * @return amount of packages
    */
   public synchronized final int reportInfections(
         final List<InfectedFile> infections) {
      if (scanManager == null || infections == null || infections.size() == 0) {
         return 0;
      }
      // Decided once per call, before any infection is sorted.
      final boolean notifyInfectedPackages =
            Feature.ANTI_THEFT.isActive(application)
                  || Feature.PARENTAL_CONTROL.isActive(application);
      int amountPackages = 0;
      final List<String> infectedFiles = new ArrayList<String>();
      final List<String> infectedPackages = new ArrayList<String>();

      // A file /a plus a package p at /p.apk gives files [/a], packages [p] and returns 1 when
      // anti-theft is active; with neither feature active it gives files [/a, /p.apk] and still
      // returns 1.
      for (final InfectedFile inf : infections) {
         if (inf.isPackage) {
            amountPackages++;
            // with anti-theft or parental control active, infected packages
            // go to the infection manager instead of the Scan Subsystem
            if (notifyInfectedPackages) {
               infectedPackages.add(inf.packageName);
            } else {
               infectedFiles.add(inf.filePath);
            }
         } else {
            infectedFiles.add(inf.filePath);
         }
      }

      // Each list is new per call and handed to the main-thread handler. The remote scan or
      // infection-manager update therefore happens later, not before this method returns.
      if (infectedFiles.size() > 0) {
         handler.sendMessage(handler.obtainMessage(MSG_SCAN_PATHS,
               infectedFiles));
      }
      if (infectedPackages.size() > 0) {
         handler.sendMessage(handler.obtainMessage(MSG_SCAN_PACKAGES,
               infectedPackages));
      }

      // Counts every package, whichever list it was routed to.
      return amountPackages;
   }

   /**
    * Registers and unregisters scan callback.
    * 
    * Unregistering always reports success.
    * 
    * @param eventHandler callback to register or unregister
    * @param subscribe true to register, false to unregister
    * @return result of the registration, true when unregistering, false when
    *         the scan manager is not available
    */
   public synchronized final boolean setScanListener(
         final ScanEventHandler eventHandler, final boolean subscribe) {
      boolean result = false;
      if (scanManager != null) {
         try {
            if (subscribe) {
               result = scanManager.registerScanCallback(eventHandler);
            } else {
               // result is set before the remote call, so unregistering still returns true if that
               // call throws.
               result = true;
               scanManager.unregisterScanCallback(eventHandler);
            }
         } catch (final RemoteException e) {
         }
      }
      return result;
   }

   /**
    * Registers and unregisters a deletion callback, as setScanListener does for scan callbacks.
    */
   public synchronized final boolean setScanListener(
         final IDeleteStatusCallback deleteCallback, final boolean subscribe) {
      boolean result = false;
      if (scanManager != null) {
         try {
            if (subscribe) {
               result = scanManager.registerDeleteCallback(deleteCallback);
            } else {
               // As in the scan-callback version, unregistering returns true even if the remote
               // call throws.
               result = true;
               scanManager.unregisterDeleteCallback(deleteCallback);
            }
         } catch (final RemoteException e) {
         }
      }
      return result;
   }

   /**
    * Applies settings please note that settings should be applied in this
    * sequence.
    * 
    * @param avActivated True to activate the Anti-Virus, false to deactivate it
    * @param skipRegistration true to apply the setting to Application Settings,
    *           false to just load the settings.
    */
   public synchronized final void applySettings(
         final boolean avActivated, final boolean skipRegistration) {

      // When false, stored settings are left untouched and only the scanner flags are recomputed
      // from them.
      if (skipRegistration) {
         // not listening while changing the settings ourselves
         ApplicationSettingsNotifier.getInstance()
               .removeListener(this);
         settings.setAntiVirusScanEnabled(avActivated);
         settings.setAntiVirusScanActive(avActivated);
         ApplicationSettingsNotifier.getInstance()
               .addListener(this);

      }
      final boolean isAntiVirusActivated =
            Feature.ANTI_VIRUS.isActive(application);
      // Uses the same flag rules as the constructor, recomputed from the current settings.
      ScannerFeature.BOOT_SCAN.setEnabled(isAntiVirusActivated
            && settings
               .getBoolean(ApplicationSettings.Key.IS_BOOT_SCAN_ENABLED)
               .booleanValue());
      ScannerFeature.SD_CARD_SCAN.setEnabled(isAntiVirusActivated);
      ScannerFeature.ON_INSTALL_SCAN.setEnabled(isAntiVirusActivated);
      ScannerFeature.DOWNLOAD_SCAN.setEnabled(isAntiVirusActivated);
      ScannerFeature.SCHEDULED_SCAN
            .setEnabled(isAntiVirusActivated && settings.isScheduledScanEnabled());
      // Runs on the caller's thread, unlike settings notifications, which go through the handler;
      // it does nothing until the service has connected.
      applyScannerFeatures();
   }

   /**
    * Gets version string.
    * 
    * @return version string or empty string on error
    */
   public synchronized final String getVersion() {
      return version;
   }

   /**
    * Gets the scanmanager interface.
    * 
    * @return ScanManager interface
    */
   public synchronized final IScanManager getScanManager() {
      return scanManager;
   }

   /**
    * Both callbacks lock this instance, so they cannot interleave with the synchronized public
    * methods.
    */
   private final ServiceConnection serviceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(final ComponentName className,
            final IBinder service) {
         synchronized (AvFeature.this) {
            scanManager = IScanManager.Stub.asInterface(service);
            // Setup continues in handleMessage on the main thread rather than inside the binder
            // callback.
            handler.sendEmptyMessage(MSG_INIT_1);
         }
      }

      @Override
      public void onServiceDisconnected(final ComponentName arg0) {
         synchronized (AvFeature.this) {
            // With the state reset, the next connectService call starts and binds the service
            // again.
            scanManager = null;
            serviceState = SERVICE_STATE_DISCONNECTED;
         }
      }
   };

   @Override
   public synchronized boolean handleMessage(final Message msg) {
      boolean ret = true;
      switch (msg.what) {
         case MSG_INIT_1:
            if (scanManager == null) {
               break;
            }
            try {
               final String[] mapping =
                     application.getResources().getStringArray(
                           R.array.antivirusFileMapping);
               // The file mapping is added only when the resource array has exactly two entries.
               if (mapping != null && mapping.length == 2) {
                  scanManager.addFileMapping(mapping[0], mapping[1]);
               }

               version = scanManager.getModuleInfo().moduleName;
               // The state becomes CONNECTED before the remaining remote calls; if one of them
               // throws, MSG_INIT_WARNING disconnects and resets it.
               serviceState = SERVICE_STATE_CONNECTED;
               scanManager.registerScanCallback(scanEventHandler);
               final Intent i =
                     NotificationPendingIntent.getIntent(application, -24);
               scanManager.startScanFromIntent(i);
               applyScannerFeatures();
               handler.sendEmptyMessage(MSG_INIT_2);
            } catch (final RemoteException e) {
               new StringBuilder("getVersion ").append(e);
               handler.sendEmptyMessage(MSG_INIT_WARNING);
            }
            break;
         case MSG_INIT_2:
            // With no engine, success goes unreported.
            if (engine != null) {
               engine.onInitialized(this);
            }
            break;
         case MSG_INIT_ERROR:
            if (engine != null) {
               engine.onInitFailed();
            }
            break;
         // On failure, the service is unbound and the state cleared first, and only then is the
         // failure reported through MSG_INIT_ERROR.
         case MSG_INIT_WARNING:
            disconnectService();
            handler.sendEmptyMessage(MSG_INIT_ERROR);
            break;
         case MSG_SETTINGS_CHANGED:
            applyScannerFeatures();
            break;
         case MSG_SETTINGS_SCAN_SCHEDULE_CHANGED:
            // Unlike applySettings, this uses the schedule setting alone, without checking whether
            // the anti-virus feature is active.
            ScannerFeature.SCHEDULED_SCAN.setEnabled(settings.isScheduledScanEnabled());
            ScannerFeature.SCHEDULED_SCAN.reschedule();
            break;
         case MSG_SCAN_PATHS:
            try {
               @SuppressWarnings("unchecked")
               final ArrayList<String> filePaths =
                     (ArrayList<String>)msg.obj;
               // The manager may have gone away between posting the message and handling it.
               if (scanManager != null) {
                  scanManager.scanPaths(filePaths);
               }
            } catch (final RemoteException e) {
            }
            break;
         case MSG_SCAN_PACKAGES:
            final InfectionManager im = RuntimeEngine.getInstance().infectionManager;
            if (im != null)
            {
               @SuppressWarnings("unchecked")
               final ArrayList<String> pkgNames =
                     (ArrayList<String>)msg.obj;
               // The pending list is replaced rather than appended to, under the infection
               // manager's lock, so a newer report overrides an older one that has not been
               // processed yet.
               synchronized (InfectionManager.pendingLock) {
                  if (im.pendingPackages == null) {
                     im.pendingPackages = new ArrayList<String>();
                  }
                  im.pendingPackages.clear();
                  im.pendingPackages.addAll(pkgNames);
               }
               // Removing any queued message 9 before sending one collapses several quick reports
               // into a single pending message.
               im.handler.removeMessages(9);
               im.handler.sendEmptyMessage(9);
            }
            break;
         default:
            ret = false;
            break;
      }
      return ret;
   }

   /**
    * A RemoteException from any step skips every step after it, including the reschedule.
    */
   private void applyScannerFeatures() {
      if (scanManager != null) {
         try {
            ScannerFeature.BOOT_SCAN.runScan(scanManager);
            ScannerFeature.SD_CARD_SCAN.runScan(scanManager);
            ScannerFeature.ON_INSTALL_SCAN.runScan(scanManager);
            ScannerFeature.DOWNLOAD_SCAN.runScan(scanManager);
            ScannerFeature.SCHEDULED_SCAN.reschedule();
         } catch (final RemoteException e) {
         }
      }
   }

   @Override
   public final void onSettingChanged(final Key key) {
      // Gated on the subscription offering rather than on Feature.ANTI_VIRUS.isActive, which the
      // constructor and applySettings use; when it is not allowed, every key is ignored.
      final boolean isAntiVirusAllowed =
            Feature.Offering.fromSubscription().allows(application, Feature.ANTI_VIRUS);
      if (isAntiVirusAllowed) {
         if (key == Key.VIRUS_SCAN_UPON_INSTALLATION
               || key == Key.VIRUS_SCAN_UPON_STORAGE_MOUNTED
               || key == Key.IS_BOOT_SCAN_ENABLED) {

            // Download scanning follows the on-install setting, since no separate key is checked
            // for it here.
            ScannerFeature.BOOT_SCAN.setEnabled(settings.getBoolean(
                  ApplicationSettings.Key.IS_BOOT_SCAN_ENABLED).booleanValue());
            ScannerFeature.SD_CARD_SCAN.setEnabled(settings.isSdCardScanEnabled());
            ScannerFeature.ON_INSTALL_SCAN.setEnabled(settings.isOnInstallScanEnabled());
            ScannerFeature.DOWNLOAD_SCAN.setEnabled(settings.isOnInstallScanEnabled());
            // The flags change here on the notifying thread, while the remote update runs later on
            // the main thread.
            handler.sendEmptyMessage(MSG_SETTINGS_CHANGED);
         } else if (key == Key.SCAN_FREQUENCY || key == Key.SCAN_DAY
               || key == Key.SCAN_TIME || key == Key.SCHEDULED_SCAN) {
            // Schedule keys only trigger a reschedule; any other key is ignored.
            handler.sendEmptyMessage(MSG_SETTINGS_SCAN_SCHEDULE_CHANGED);
         }
      }
   }
}

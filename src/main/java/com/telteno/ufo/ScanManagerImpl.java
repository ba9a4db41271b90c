/*
 * Service side of the IScanManager binder: each call is queued on one of two Scanner threads,
 * handed to a RemovalHandler thread created on demand, or read from or written to
 * PersistentStorage. Both scanners share statusCallbacks, so every registered IScanStatusCallback
 * receives events from both, while delete callbacks go to the RemovalHandler. The constructor must
 * store the static app context before anything else reads it, then resets stale job rows, then
 * starts both scanner threads. Several scan calls run checkCredentials first, which throws unless
 * ULSETT_z13 and ULSETT_z14 are set whenever the configured URL string resource is non-empty.
 */
package com.telteno.ufo;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.RemoteCallbackList;
import android.text.TextUtils;

import com.telteno.ms.R;
import com.telteno.ufo.contentprovider.ContentProviderHelper;
import com.telteno.ufo.notifications.NotificationHelper;
import com.telteno.ufo.scanner.RemovalHandler;
import com.telteno.ufo.scanner.Scanner;
import com.telteno.ufo.util.ReleaseLogger;

import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Locale;

public class ScanManagerImpl extends IScanManager.Stub
{
  public static enum ScanResultInternal
  {
    ERROR(1),
    UNKNOWN(2),
    CLEAN(3),
    INFECTED(4),
    INFECTED_PUA(5),
    CANCELLED(6),
    EXPIRED(7),
    UNKNOWN_PARTIAL(8),
    AUTHENTICATION_ERROR(9),
    USE_SKELETON(10),
    UNKNOWN_SKIPPED(11),
    IDLE_SCAN_SIZE_LIMIT_EXCEEDED(12);

    public final int code;

    ScanResultInternal(int code) {
      this.code = code;
    }

  }

  static boolean running = false;

  /**
   * Static and set only by the main constructor; getAppContext returns null before the first such
   * construction.
   */
  private static Context appContext;
  
  private PersistentStorage storage;
  
  final NotificationHelper notifications;
  
  RemoteCallbackList<IScanStatusCallback> statusCallbacks;
  RemoteCallbackList<IDeleteStatusCallback> deleteCallbacks;
  
  private RemovalHandler removalHandler;
  
  Scanner primaryScanner;
  Scanner secondaryScanner;
  
  protected ScanManagerImpl(Context context, UltralightService ultralightService) throws CertificateException
  {
    // Must come first: PersistentStorage.getInstance on the next lines reads it through
    // getAppContext.
    appContext = context;
    notifications = new NotificationHelper(context, ultralightService);
    storage = PersistentStorage.getInstance();
    statusCallbacks     = new RemoteCallbackList<IScanStatusCallback>();
    deleteCallbacks     = new RemoteCallbackList<IDeleteStatusCallback>();
    primaryScanner      = new Scanner(statusCallbacks, notifications, ContentProviderHelper.getInstance(appContext));
    secondaryScanner    = new Scanner(statusCallbacks, notifications, ContentProviderHelper.getInstance(appContext));

    // Jobs left unfinished by a previous run are marked as ended
    ContentProviderHelper helper = ContentProviderHelper.getInstance(appContext);
    ContentValues newValues = new ContentValues();
    newValues.put("c2", 3);
    newValues.put("c5", 100);
    int updated;
    // Sets c2 to 3 and c5 to 100 on rows whose c2 is 0 or 1; observers of jobsUri are notified
    // only when at least one row changed.
    if ((updated = helper.database.update("t1", newValues, "c2 = 1 OR c2 = 0", null)) > 0)
    {
      helper.notifyChange(helper.jobsUri, -1);
      ReleaseLogger.warning(String.format(Locale.US, "%d jobs were not completed properly last time service was running.", updated));
    }
    
    // Created on demand by the first call that needs it; no shown code sets it back to null.
    removalHandler = null;
    
    primaryScanner.thread.start();
    secondaryScanner.thread.start();
  }
  
  /**
   * Leaves storage, notifications and both scanners null and does not set appContext.
   */
  protected ScanManagerImpl()
  {
    storage           = null;
    notifications     = null;
    primaryScanner    = null;
    secondaryScanner  = null;
  }
  
  public static Context getAppContext()
  {
    return appContext;
  }

  protected final void scheduleRemoval(String handlerInfo, boolean delete, boolean firstScanDone)
  {
    // The lock makes concurrent binder threads create and start a single handler; the scheduling
    // call stays outside the lock.
    synchronized (this)
    {
      if (removalHandler == null)
      {
        removalHandler = new RemovalHandler(notifications, ContentProviderHelper.getInstance(appContext), deleteCallbacks);
        removalHandler.thread.start();
      }
    }
    
    removalHandler.scheduleRemoval(handlerInfo, delete, firstScanDone);
  }
  
  @Override
  public final boolean scanPaths(ArrayList files)
  {
    if(files == null || files.isEmpty())
      return false;
    
    synchronized (this)
    {
      if (removalHandler == null)
      {
        removalHandler = new RemovalHandler(notifications, ContentProviderHelper.getInstance(appContext), deleteCallbacks);
        removalHandler.thread.start();
      }
    }

    // Schedules a deletion job with the flag false and reports true only when scheduleDeletion
    // returns a positive value.
    return 0 < removalHandler.scheduleDeletion(false, files);
  }

  @Override
  public final boolean removePaths(ArrayList files)
  {
    synchronized (this)
    {
      if (removalHandler == null)
      {
        removalHandler = new RemovalHandler(notifications, ContentProviderHelper.getInstance(appContext), deleteCallbacks);
        removalHandler.thread.start();
      }
    }

    // Same as scanPaths, but passes true and does not reject a null or empty list itself.
    return 0 < removalHandler.scheduleDeletion(true, files);
  }

  @Override
  public final long getFileTimestamp(String file)
  {
    checkCredentials();
    
    // checkCredentials runs first, so a null file still throws when credentials are required;
    // otherwise null returns 0 without scheduling.
    if (file == null)
      return 0;
    // Type 1 is the only job type queued on primaryScanner; types 2 to 5 share the queue of
    // secondaryScanner.
    return primaryScanner.scheduleScan(1, file, false, false, false);
  }

  @Override
  public final long getFileChecksum(String file, boolean virtual)
  {
    checkCredentials();

    if (file == null)
      return 0;
    return secondaryScanner.scheduleScan(2, file, virtual, false, false);
  }

  @Override
  public final long getDatabaseVersion()
  {
    checkCredentials();

    return secondaryScanner.scheduleScan(3, null, false, false, false);
  }

  @Override
  public final long getUpdateInterval(boolean forceUpdate)
  {
    checkCredentials();

    return secondaryScanner.scheduleScan(4, null, forceUpdate, false, false);
  }

  @Override
  public final long getRemainingTime(boolean campaignInterval)
  {
    checkCredentials();

    return secondaryScanner.scheduleScan(5, null, campaignInterval, false, false);
  }

  @Override 
  public final ScannerModuleInfo getModuleInfo()
  {
    return new ScannerModuleInfo("1.1.214600");
  }
  
  @Override 
  public final void setScanInterval(long interval)
  {
    // Non-positive ids are ignored; the id is cancelled on both scanners from a new thread, so
    // this binder call returns without waiting.
    if (interval > 0)
    {
      new Thread()
      {
        @Override
        public void run()
        {
          primaryScanner.cancelJob(interval);
          secondaryScanner.cancelJob(interval);
        }
      }.start();
    }
  }

  @Override
  public final boolean registerScanCallback(IScanStatusCallback callback)
  {
    if (callback != null)
      return statusCallbacks.register(callback);
    return false;
  }
  
  @Override
  public final void unregisterScanCallback(IScanStatusCallback callback)
  {
    if (callback != null)
      statusCallbacks.unregister(callback);
  }

  @Override
  public final boolean setPathEnabled(String path, boolean excluded)
  {
    if (path == null)
      return false;

    // Only ULSETT_a4 can be changed without credentials.
    if (!path.equals("ULSETT_a4"))
      checkCredentials();

    if (!storage.defaults.containsKey(path))
      return false;

    // getBoolean throws SettingException for a key whose default is not Boolean, such as
    // ULSETT_z17; isPathExcluded catches this, but this method does not.
    boolean current = storage.getBoolean(path);
    boolean success = true;

    if (current != excluded)
    {
      // PersistentStorage has no boolean setter, so the write and notification happen here,
      // following the same change-only rule as its setters.
      SharedPreferences.Editor editor = storage.prefs.edit();
      editor.putBoolean(path, excluded);
      if (success = editor.commit())
        storage.notifyListeners(path, excluded);
    }

    return success;
  }

  @Override
  public final boolean isPathExcluded(String path)
  {
    try
    {
      // An unknown or non-Boolean key yields false instead of an exception.
      return storage.getBoolean(path);
    }
    catch(SettingException e)
    {
      return false;
    }
  }

  @Override
  public final void setScanDelay(long filesAtOnce, boolean simpleFilter)
  {
    synchronized (this)
    {
      if (removalHandler == null)
      {
        removalHandler = new RemovalHandler(notifications, ContentProviderHelper.getInstance(appContext), deleteCallbacks);
        removalHandler.thread.start();
      }
    }
    
    removalHandler.scheduleFiltering(filesAtOnce, simpleFilter);
  }

  @Override
  public final boolean deleteFile(String skeletonPath)
  {
    // Stores the argument under ULSETT_z19 and returns false for a failed commit.
    return storage.setString("ULSETT_z19", skeletonPath);
  }

  @Override
  public final boolean addFileMapping(String username, String password)
  {
    if(TextUtils.isEmpty(username) || TextUtils.isEmpty(password))
      return false;
    
    // && short-circuits: if the first write fails, the second is not tried, and if the second
    // fails, the first stays stored.
    return storage.setString("ULSETT_z13", username) && storage.setString("ULSETT_z14", password);
  }

  @Override
  public final void stopScanning()
  {
    new Thread()
    {
      public void run()
      {
        // Runs on a new thread so the binder call does not wait for either cancellation.
        primaryScanner.cancelAll();
        secondaryScanner.cancelAll();
      }
    }.start();
  }

  final void checkCredentials()
  {
    // Credentials are checked only when this string resource is non-empty.
    if(!TextUtils.isEmpty(appContext.getString(R.string.ultralight_doorman_url)))
    {
      boolean noUser = storage.getString("ULSETT_z13").equals("");
      boolean noPass = storage.getString("ULSETT_z14").equals("");

      if (noUser || noPass)
        throw new IllegalStateException("Username or password for the service not set.", null);
    }
  }

  @Override
  public final void startScanFromIntent(Intent launchIntent)
  {
    notifications.launchIntent = launchIntent;
    // A null intent stores an empty string under ULSETT_z16; otherwise its toUri(0) form is
    // stored.
    storage.setString("ULSETT_z16", launchIntent == null ? "" : launchIntent.toUri(0));
  }

  @Override
  public final boolean registerDeleteCallback(IDeleteStatusCallback callback)
  {
    if (callback != null)
    {
      boolean result;
      if ((result = deleteCallbacks.register(callback)))
      {
        // A newly registered callback receives sendTotal only if a RemovalHandler already exists.
        if (removalHandler != null)
          removalHandler.sendTotal(callback);
      }

      return result;
    }
    
    return false;
  }

  @Override
  public final void unregisterDeleteCallback(IDeleteStatusCallback callback)
  {
    if (callback != null)
      deleteCallbacks.unregister(callback);
  }

  @Override
  public final boolean isModuleEnabled(int id)
  {
    // Only 0 and 1 are accepted and stored in ULSETT_z27; any other id returns false without a
    // write.
    if (id == 0 || id == 1)
      return storage.setLong("ULSETT_z27", id);
    else
      return false;
  }

  @Override
  public final boolean registerLogger(ILogger logger)
  {
    if(logger == null)
      return false;
    
    // A null logger is rejected above and never replaces the current one.
    ReleaseLogger.setLogger(logger);
    return true;
  }
}

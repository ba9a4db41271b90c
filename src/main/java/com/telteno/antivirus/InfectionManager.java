/*
 * Keeps counts of infected and suspect entries from the app's infections content provider, and
 * works through a queue of package names to uninstall one at a time. The constructor starts a
 * private handler thread, registers an observer on the infections URI and posts a first recount;
 * every later change to that URI posts another recount to the same thread. A recount queries rows
 * whose c6 column is 0 and tallies their c5 status into the two public counters. Uninstalls move
 * forward one package per UNINSTALL_NEXTPACKAGE message; onRemovalResult posts the next one on -1
 * and drops the queue on any other result.
 */
package com.telteno.antivirus;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.telteno.common.PackageUtility;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;

import java.util.ArrayList;

/**
 * Calculates new/active threats
 *
 */
public class InfectionManager implements Handler.Callback, PackageUtility.IAppRemovalStatusListener
{
	/**
	 * Volatile because the handler thread writes these counts while other threads read them.
	 */
	public volatile int infectedCount = 0, suspectCount = 0;
    
    /**
     * Message codes dispatched by handleMessage; any other code is reported as unhandled.
     */
    private static final int RECALCULATECOUNTS = 8, UNINSTALL_NEXTPACKAGE = 9;
    
    // guards pendingPackages
    static Object		pendingLock = new Object();
    /**
     * Package names waiting for the uninstall helper, always read and written under pendingLock.
     * Null counts as empty, and the list is set back to null once it runs dry or a removal does
     * not return -1.
     */
    ArrayList			pendingPackages;
    
    // Worker
    private final HandlerThread handlerThread = new HandlerThread("infectionHandler");
    /**
     * Bound to handlerThread's looper, so recounts and uninstall steps run one at a time off the
     * caller's thread.
     */
    Handler handler = null;
    
    // Observer to update infections
    private InfectionObserver observer = null;
    private Uri infectionsUri = null;

    /**
     * Does no query of its own; each change notice becomes a RECALCULATECOUNTS message, so rapid
     * changes queue up as separate recounts on the handler thread.
     */
    class InfectionObserver extends ContentObserver
    {
        // contains outer class accessible from nested class
        private InfectionManager manager;
        
        InfectionObserver(Handler handler)
        {
            super(handler);
            manager = InfectionManager.this;
        }

        @Override
        public void onChange(boolean selfChange)
        {
            manager.handler.sendEmptyMessage(RECALCULATECOUNTS);
        }
    }

    public InfectionManager()
    {
        Context context = MobileSecurityApplication.getInstance();
        // Define base query url for this app
        infectionsUri = Uri.parse("content://" + context.getPackageName() + ".ScanContentProvider/infections");
        // Initialise variables
        handlerThread.start();
        // Must come after start(), because getLooper() gives no looper for a thread that has not
        // been started.
        handler = new Handler(handlerThread.getLooper(), this);
        observer = new InfectionObserver(handler);
        // The true flag also reports changes to URIs beneath the infections path.
        context.getContentResolver().registerContentObserver(infectionsUri, true, observer);
        // Force an update of the infection count
        handler.sendEmptyMessage(RECALCULATECOUNTS);
    }
    

    @Override
    public boolean handleMessage(Message msg)
    {
        String packageName = null;
        switch (msg.what)
        {
            case RECALCULATECOUNTS:

                // Counts are built in locals and only stored once the cursor has been read, so
                // readers never see a half-finished tally.
                int sus = 0, inf = 0;
                Context context = MobileSecurityApplication.getInstance();
                String[] projection = { "c5" };
                // Only rows whose c6 equals 0 are counted; the query returns just their c5 status.
                String[] selections = { Integer.toString(0) };
                Cursor cursor = context.getContentResolver().query(infectionsUri,
                    projection, "c6 = ?", selections, null);

                if (cursor != null)
                {
                    int status = 0;
                    if (cursor.moveToFirst())
                    {
                        while (!cursor.isAfterLast())
                        {
                            status = cursor.getInt(0);

                            // Status 1 counts as infected and 2 as suspect, and other values are
                            // skipped; for example statuses 1, 2, 1, 3 give inf 2 and sus 1.
                            if (status == 1)
                            {
                                inf++;
                            }
                            else if (status == 2)
                            {
                                sus++;
                            }

                            cursor.moveToNext();
                        }
                    }
                    else
                    {
                        // An empty result clears the infections-found setting, and both counts are
                        // then stored as 0 below.
                        ApplicationSettings.getInstance().setInfectionsFound(false);
                    }

                    // Update threats
                    infectedCount = inf;
                    // When the query returns no cursor, the previous counts stay as they were.
                    suspectCount = sus;
                }

                if (cursor != null)
                    cursor.close();

                return true;

            case UNINSTALL_NEXTPACKAGE:
                // The head package is taken and the helper started while holding the lock, so
                // onRemovalResult cannot clear the queue in between.
                synchronized (pendingLock)
                {
                    if (pendingPackages != null && pendingPackages.size() > 0)
                        packageName = (String) pendingPackages.remove(0);

                    if (packageName != null)
                        PackageUtility.launchUninstallHelper(MobileSecurityApplication.getInstance(), packageName, InfectionManager.this);
                    else
                        pendingPackages = null;
                }
                return true;

        }
        return false;
    }
    
    @Override
    public final void onRemovalResult(int result)
    {
        // Only -1 moves on to the next package. Any messages already queued are removed first, so
        // exactly one step is pending.
        if (result == -1)
        {
            handler.removeMessages(UNINSTALL_NEXTPACKAGE);
            handler.sendEmptyMessage(UNINSTALL_NEXTPACKAGE);
        }
        else
        {
            // Any other result abandons every package still waiting.
            synchronized (pendingLock)
            {
                pendingPackages = null;
            }
        }
    }
}

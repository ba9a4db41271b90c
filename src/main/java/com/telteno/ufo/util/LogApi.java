/*
 * Routes log calls to a replaceable ILogger. The default logger appends formatted lines to a file
 * whose path is read from PersistentStorage on every call. setLogger swaps the target for all
 * later logInfo and logWarning calls, which pass priorities 4 and 5 and discard any
 * RemoteException.
 */
package com.telteno.ufo.util;

import android.os.RemoteException;
import android.text.TextUtils;

import com.telteno.ufo.ILogger;
import com.telteno.ufo.PersistentStorage;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class LogApi {
    private static ILogger logger = new DefaultLogger();

    static class DefaultLogger extends ILogger.Stub {
        /**
         * Shared across calls, and only used inside the class-level lock, so concurrent calls
         * never format with it at the same time.
         */
        private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSSZ", Locale.US);

        private DefaultLogger() {
        }

        @Override
        public final void log(int priority, String tag, String message) {
            // Only priority 5 is marked W; every other priority, including 4 from logInfo, is
            // marked I.
            int logLevel = priority == 5 ? 'W' : 'I';
            // Serializes appends so that lines from different threads of this process do not mix
            // in the file.
            synchronized (DefaultLogger.class) {
                BufferedWriter fw = null;
                try {
                    String logfile = PersistentStorage.getInstance().getString("ULSETT_z19");
                    // With no path configured, nothing is written.
                    if (TextUtils.isEmpty(logfile)) return;

                    // The columns are the timestamp, process id and thread id padded to five, the
                    // level letter, the fixed label padded to 22, then the message; the tag
                    // argument does not appear in the line.
                    String logline = String.format(Locale.US, "%s  %5d %5d  %c  %-22s %s",
                            new Object[]{timestampFormat.format(Calendar.getInstance().getTime()), Integer.valueOf(android.os.Process.myPid()), Integer.valueOf(android.os.Process.myTid()), Character.valueOf((char) logLevel), "Ultralight", message}
                    );
                    // Append mode, so each call adds one line to the end of the file.
                    fw = new BufferedWriter(new FileWriter(logfile, true), 1024);
                    fw.write(logline);
                    fw.newLine();
                    try {
                        fw.close();
                    } catch (IOException e) {
                    }

                } catch (Exception e) {
                    if (fw != null) {
                        try {
                            fw.close();
                        } catch (IOException ignored) {
                        }
                    }
                } catch (Throwable t) {
                    if (fw != null) {
                        try {
                            fw.close();
                        } catch (IOException ignored) {
                        }
                    }
                    throw t;
                }
            }
        }
    }

    public static void setLogger(ILogger loggerService) {
        logger = loggerService;
    }

    public static void logInfo(String tag, String message) {
        try {
            logger.log(4, tag, message);
        } catch (RemoteException e) {
        }
    }

    public static void logWarning(String tag, String message) {
        try {
            logger.log(5, tag, message);
        } catch (RemoteException e) {
        }
    }
}

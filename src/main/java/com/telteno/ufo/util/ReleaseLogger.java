/*
 * Passes messages to LogApi with the fixed tag Ultralight, dropping null messages, and forwards
 * setLogger to LogApi.setLogger.
 */
package com.telteno.ufo.util;

import com.telteno.ufo.ILogger;

public class ReleaseLogger {
    public static final void info(String message) {
        if (message != null) {
            LogApi.logInfo("Ultralight", message);
        }
    }

    public static final void warning(String message) {
        if (message != null) {
            LogApi.logWarning("Ultralight", message);
        }
    }

    public static void setLogger(ILogger logger) {
        LogApi.setLogger(logger);
    }
}

package com.telteno.upstream;

/**
 * Logging entry points of the library; all of them are no-ops.
 */
public class LogApi {
    static {
        new NoLog();
    }

    /**
     * Call sites stay in place, but nothing is ever logged.
     */
    public static void info() {}

    public static void debug() {}

    public static void error() {}

    static class NoLog {
        private NoLog() {}
    }
}

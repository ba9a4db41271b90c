/*
 * Contract for starting, checking and closing a timed local statistics reporting interval.
 */
package com.telteno.ms.tracking.local.businesslogic;

public interface LocalStatsBusinessLogic {
    public void scheduleExpiry();

    public boolean isExpired();

    public void markExpired();

    public void ensureScheduled();
}

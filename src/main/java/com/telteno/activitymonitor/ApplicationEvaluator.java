package com.telteno.activitymonitor;

import java.util.HashMap;
import java.util.Map;

/**
 * Remembers how often each blocked package was launched, so ActivityControlService can tell a
 * blocker that does not hold the app back from a user relaunching it.
 */
public class ApplicationEvaluator {

    public static class AppBehaviorInfo {
        public final long firstSeenTime;
        /** The launch that created the entry counts as the first. */
        public int launchCount = 1;

        public AppBehaviorInfo(long firstSeenTime) {
            this.firstSeenTime = firstSeenTime;
        }
    }

    public final Map<String, AppBehaviorInfo> appBehaviors = new HashMap<String, AppBehaviorInfo>();
}

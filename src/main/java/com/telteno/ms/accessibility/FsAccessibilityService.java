package com.telteno.ms.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.accessibility.AccessibilityEvent;

import com.telteno.activitymonitor.ActivityControlService;
import com.telteno.ms.R;

import java.util.List;

/**
 * Receives window events from the system and forwards each one as a component change to the
 * registered monitor.
 */
public class FsAccessibilityService extends AccessibilityService implements Handler.Callback {

    public interface IAccessibilityCallback {
        void onActivityChanged(final ComponentName activity);
        void onAccessibilityDisabled();
    }

    /**
     * Static so the monitor can be set independently of any service instance; every access holds
     * the class lock.
     */
    private static FsAccessibilityActivityMonitor activityMonitor = null;
    private String targetLabel = "";
    /**
     * Reported in place of the dialog when settings shows a dialog containing this service's
     * description.
     */
    private static ComponentName settingsComponent = new ComponentName("com.android.settings", FsAccessibilityService.class.getName());
    private Handler handler;

    static void setActivityMonitor(final FsAccessibilityActivityMonitor activityMonitor) {
        synchronized (FsAccessibilityService.class) {
            FsAccessibilityService.activityMonitor = activityMonitor;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Compared against the settings dialog text in onAccessibilityEvent.
        this.targetLabel = this.getString(R.string.accessibility_service_description);
        this.handler = new Handler(this);

        final Intent controlService = new Intent(this, ActivityControlService.class);
        controlService.setAction("action_hjrg45eds_8wmn");
        this.startService(controlService);

        // resumes a pending activity once the service has started
        this.handler.sendEmptyMessage(8001);
    }

    @Override
    public void onDestroy() {
        // Notifies the monitor before the service goes away, and the monitor checks whether
        // accessibility was really turned off.
        synchronized (FsAccessibilityService.class) {
            if (activityMonitor != null) {
                activityMonitor.onAccessibilityDisabled();
            }

        }
        super.onDestroy();
    }

    /**
     * A settings AlertDialog whose text contains targetLabel is reported as settingsComponent
     * instead of the dialog's own class. Every other event reports its own package and class.
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        boolean showSettings = false;
        if ("com.android.settings".equals(event.getPackageName()) && "android.app.AlertDialog".equals(event.getClassName())) {
            final List<CharSequence> texts = event.getText();
            if (texts != null && !texts.isEmpty()) {
                for (final CharSequence text : texts) {
                    if (text.toString().contains(targetLabel)) {
                        showSettings = true;
                        break;
                    }
                }
            }
        }

        final ComponentName component;
        if (showSettings) {
            component = settingsComponent;
        } else {
            component = new ComponentName(event.getPackageName().toString(), event.getClassName().toString());
        }

        synchronized (FsAccessibilityService.class) {
            if(activityMonitor != null) {
                activityMonitor.onActivityChanged(component);
            }
        }
    }

    @Override
    public void onInterrupt() {

    }

    /**
     * 8001 is the message sent from onCreate. Returning true marks it handled, and other messages
     * are left unhandled.
     */
    @Override
    public boolean handleMessage(Message message) {
        if (message.what == 8001) {
            FsAccessibility.resumePendingActivity(this);
            return true;
        }

        return false;
    }
}

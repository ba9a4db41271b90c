package com.telteno.ms.activation;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.telteno.core.SubscriptionManager;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ServiceState;

/**
 * Hosts the activation engine and stops itself when the engine reports that activation is
 * finished.
 */
public class ActivationService extends Service implements ActivationEngine.IObserver {
    private ActivationEngine engine;
    /**
     * Static so isRunning works without an instance. It is reset on create and destroy.
     */
    private static boolean running = false;

    @Override
    public void onCreate() {
        super.onCreate();
        this.engine = new ActivationEngine(this);
        this.running = false;
    }

    @Override
    public void onDestroy() {
        this.running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public final void onActivationFinished() {
        this.stopSelf();
    }

    public static boolean isRunning() {
        return running;
    }

    /**
     * While running is set, repeated start commands do nothing. A defined subscription status
     * finishes at once, otherwise key lookup starts. Returns 1, START_STICKY.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if(!running) {
            running = true;
            final ActivationEngine engine = this.engine;
            ApplicationSettings.getInstance().refresh();
            boolean subscriptionExists = SubscriptionManager.getInstance().updateInformation.getServiceState() != ServiceState.Undefined;
            if(subscriptionExists) {
                engine.service.onActivationFinished();
            } else {
                engine.steps.get(ActivationEngine.STEP_GET_KEY).execute();
            }
        }

        return 1;
    }
}

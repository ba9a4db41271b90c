package com.telteno.ms.activation;

import com.telteno.core.RuntimeEngine;
import com.telteno.ms.R;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.updater.UpdateScheduler;

/**
 * Last step. It starts the runtime engine and finishes activation from the feature initialization
 * states it reports.
 */
class InitializationStep extends ActivationStep implements RuntimeEngine.IFeatureInitializationObserver {
    private final RuntimeEngine runtimeEngine = RuntimeEngine.getInstance();
    private final ApplicationSettings settings = ApplicationSettings.getInstance();

    public InitializationStep(final ActivationContext context, final ActivationEngine engine) {
        super(context, engine);
    }

    @Override
    public final void execute() {
        this.runtimeEngine.addObserver(this);
        this.runtimeEngine.start(false, false);
    }

    /**
     * @param stateID feature initialization event reported by the runtime engine.
     */
    @Override
    public final void onStateChanged(final int stateID)
    {
        // States 1 and 32 finish without applying settings, and 65 completes. State 64 requests
        // remote settings when the feature is on and the stored value is null or "0", otherwise it
        // completes. Other states are ignored.
        switch (stateID)
        {
            // terminal cases.
            case 1:
            case 32:
                this.runtimeEngine.removeObserver(this);
                this.engine.onActivationFinished();
                break;
            case 65:
                this.completeInitialization();
                break;
            case 64:
                boolean isRemoteSettingsAvailable = false;
                final boolean canCheckRemoteSettings = MobileSecurityApplication.getInstance().getResources().getBoolean
                        (R.bool.remote_parent_control);
                if (canCheckRemoteSettings) {
                    final String isKnown = this.settings.getStoredValue();
                    isRemoteSettingsAvailable = isKnown == null || "0".equals(isKnown);
                }

                if (isRemoteSettingsAvailable) {
                    this.runtimeEngine.requestRemoteSettings();
                } else {
                    this.completeInitialization();
                }
        }
    }

    /**
     * The observer is removed first so later states cannot finish activation twice. Defaults are
     * committed before the subscription check is scheduled.
     */
    private void completeInitialization() {
        this.runtimeEngine.removeObserver(this);
        this.settings.applyDefaults();
        this.settings.commit();

        UpdateScheduler scheduler = UpdateScheduler.getSubscriptionCheckScheduler();
        scheduler.scheduleUpdate(scheduler.getDelayMillis());

        RuntimeEngine.resetSafeBrowsing();
        this.engine.onActivationFinished();
    }
}

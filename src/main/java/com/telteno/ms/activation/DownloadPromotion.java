package com.telteno.ms.activation;

import com.telteno.ms.updater.UpdaterManagerClient;

/**
 * Step that runs an update check, which also fetches the promotion messages the licence answer
 * points to. Its result goes to the engine like the licence check's.
 */
class DownloadPromotion extends UpdateClientActivationStep {
    public DownloadPromotion(final ActivationContext context, final ActivationEngine engine) {
        super(context, engine);
    }

    @Override
    protected final void executeStep() {
        UpdaterManagerClient.requestCheck();
    }

    @Override
    public final void onUpdateSuccess(final int nextStep) {
        this.engine.onStepResult(-1);
    }

    @Override
    public final void onUpdateFailure(final int nextStep) {
        this.engine.onStepResult(nextStep);
    }
}

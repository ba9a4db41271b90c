package com.telteno.ms.activation;

import com.telteno.ms.updater.UpdaterManagerClient;

/**
 * Second step: asks the licence server for the licence of the key found by the first step. A
 * received answer lets activation go on; a failure ends it with the updater's result.
 */
class CheckUpdateInfo extends UpdateClientActivationStep {
    public CheckUpdateInfo(final ActivationContext context, final ActivationEngine engine) {
        super(context, engine);
    }

    @Override
    protected final void executeStep() {
        UpdaterManagerClient.requestUpdate(this.context.activationKey, false);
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

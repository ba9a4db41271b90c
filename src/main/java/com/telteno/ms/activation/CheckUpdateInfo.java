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
        // As UpdateHelperActivity asks: the flag is set only for a 28-character key.
        String key = this.context.activationKey;
        UpdaterManagerClient.requestUpdate(key, key != null && key.length() == 28);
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

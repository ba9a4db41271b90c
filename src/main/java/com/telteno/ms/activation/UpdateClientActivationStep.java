package com.telteno.ms.activation;

import com.telteno.ms.updater.UpdaterManagerClient;
import com.telteno.updater.IUpdateManagerListener;
import com.telteno.updater.UpdateInfoParameters;
import com.telteno.updater.UpdateProgressInfo;

/**
 * Base for steps that wait on the updater. The listener is registered for one execute and removed
 * on the first start, info, failure or finish callback.
 */
abstract class UpdateClientActivationStep extends ActivationStep implements IUpdateManagerListener {
    public UpdateClientActivationStep(final ActivationContext context, final ActivationEngine engine) {
        super(context, engine);
    }

    protected abstract void executeStep();

    /**
     * Does nothing by default, and subclasses override it to continue the step chain.
     */
    public void onUpdateSuccess(final int nextStep) {
    }

    public void onUpdateFailure(final int nextStep) {
    }


    @Override
    public final void onUpdateProgress(final UpdateProgressInfo updateProgressInfo) {
    }

    @Override
    public final void onUpdateFinished(final int updateState) {
        UpdaterManagerClient.getInstance().removeListener(this);
    }

    @Override
    public final void onUpdateInfoReceived(final int nextStep, final UpdateInfoParameters parameters) {
        UpdaterManagerClient.getInstance().removeListener(this);
        this.onUpdateSuccess(nextStep);
    }

    @Override
    public final void onUpdateFailed(final int nextStep) {
        UpdaterManagerClient.getInstance().removeListener(this);
        this.onUpdateFailure(nextStep);
    }

    @Override
    public final void onUpdateStarted(final int nextStep) {
        UpdaterManagerClient.getInstance().removeListener(this);
    }

    @Override
    public final void execute() {
        // The listener is added before executeStep so a callback fired during it still arrives.
        UpdaterManagerClient.getInstance().addListener(this);
        this.executeStep();
    }
}

package com.telteno.ms.activation;

import android.util.SparseArray;

import com.telteno.core.RuntimeEngine;
import com.telteno.core.SimpleSmsMessage;
import com.telteno.core.SmsDispatcher;
import com.telteno.core.SubscriptionManager;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.tracking.TrackingHelper;

import java.io.File;

/**
 * Runs activation steps keyed by step number, and each step reports back through onStepResult.
 */
class ActivationEngine implements ActivationStep.IStepObserver {
    public static final Integer STEP_GET_KEY = 0;
    public static final Integer STEP_CHECK_UPDATE = 1;
    public static final Integer STEP_DOWNLOAD_PROMOTION = 3;
    private static Integer STEP_INITIALIZATION = 4;
    /**
     * Steps 0, 1, 3 and 4 are registered, and there is no step 2.
     */
    final SparseArray<ActivationStep> steps = (SparseArray)new SparseArray();
    private final ActivationContext context = new ActivationContext();
    final ActivationService service;

    public ActivationEngine(final ActivationService service) {
        this.steps.put(STEP_GET_KEY, (new GetActivationKey(this.context, this)));
        this.steps.put(STEP_CHECK_UPDATE, (new CheckUpdateInfo(this.context, this)));
        this.steps.put(STEP_DOWNLOAD_PROMOTION, (new DownloadPromotion(this.context, this)));
        this.steps.put(STEP_INITIALIZATION, (new InitializationStep(this.context, this)));
        this.service = service;
    }

    @Override
    public final void startStep(final int step) {
        ((ActivationStep)this.steps.get(step)).execute();
    }

    /**
     * Any nextStep other than -1 ends activation at once. With -1, an expired subscription that
     * has a key file deletes the file, marks files unusable and reruns key lookup so another
     * source is tried. Otherwise the activation SMS, if any, is deleted by matching body and
     * address, and initialization runs.
     */
    @Override
    public final void onStepResult(final int nextStep) {
        TrackingHelper.getInstance().trackEvent(22, new Object[0]);
        if(nextStep != -1) {
            this.onActivationFinished();
        } else {
            boolean subscriptionExpired = SubscriptionManager.getInstance().getServiceState() == ServiceState.Expired;
            if(subscriptionExpired && context.keyFilePath != null) {
                final File keyFile = new File(context.keyFilePath);
                keyFile.delete();
                context.keyFileUsable = false;
                steps.get(STEP_GET_KEY).execute();
                return;
            }

            final SimpleSmsMessage smsMessage = this.context.smsMessage;
            if(nextStep == -1 && smsMessage != null) {
                final RuntimeEngine engine = RuntimeEngine.getInstance();
                final SmsDispatcher dispatcher = engine.getSmsDispatcher();
                String phoneNumber = smsMessage.address;
                String messageBody = smsMessage.body;

                final String selection = "body=? and address=?";
                final String[] selectionArgs = {messageBody, phoneNumber};
                SmsDispatcher.deleteMatchingSms(dispatcher.application, selection, selectionArgs);
            }

            this.steps.get(STEP_INITIALIZATION).execute();
        }
    }

    @Override
    public final void onActivationFinished() {
        this.service.onActivationFinished();
    }

    interface IObserver {
        void onActivationFinished();
    }
}

package com.telteno.ms.ui;

import android.support.v4.app.FragmentActivity;

import com.telteno.common.SMSSenderHelper;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;

/**
 * Premium-SMS subscription: answers the buy / cancel confirmation dialogs and sends the
 * subscribe or unsubscribe SMS to the operator's service number. Until the operator answers, the
 * request stays pending in the settings.
 */
public class ContinuousSmsSubscriptionDialogHandler implements AppDialog.IDialogListener, SMSSenderHelper.MessageSenderListener {
    final FragmentActivity activity;
    final FragmentActivity fragmentActivity;
    private final UpgradeFragment upgradeFragment;
    String dialogTag;

    public ContinuousSmsSubscriptionDialogHandler(FragmentActivity activity, FragmentActivity fragmentActivity, UpgradeFragment upgradeFragment) {
        this.activity = activity;
        this.fragmentActivity = fragmentActivity;
        this.upgradeFragment = upgradeFragment;
    }

    /**
     * Sends the subscribe (true) or unsubscribe (false) SMS and keeps the request pending.
     */
    final void startSubscription(boolean subscribe) {
        String destination = FsmsUpdateInformation.getInstance(activity).getCheckUrl();
        String text = activity.getString(subscribe ? R.string.continuous_sms_subscribe_text : R.string.continuous_sms_unsubscribe_text);
        ApplicationSettings.getInstance().setSmsConfirmedSubscriptionPendingRequest(subscribe ? 1 : 2);
        new SMSSenderHelper(destination, text, this).send();
    }

    @Override
    public final void onDialogInput(int code, String text) {
    }

    @Override
    public final void onDialogClosed(int buttonID, String tag) {
        // 2 is the positive button.
        if (buttonID == 2 && "CONFIRMATION_CONTINUOUS_SMS_BUY".equals(tag)) {
            startSubscription(true);
        } else if (buttonID == 2 && "CONFIRMATION_CONTINUOUS_SMS_CANCEL".equals(tag)) {
            startSubscription(false);
        } else {
            onSendFinished();
        }
    }

    @Override
    public final void onSendFinished() {
        if (upgradeFragment != null) {
            upgradeFragment.onPurchaseOperationFinished();
        }
    }
}

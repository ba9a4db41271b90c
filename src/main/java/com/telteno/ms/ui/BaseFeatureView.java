/*
 * Fragment base for feature screens that tracks at most one open dialog by tag and restores it,
 * with the typed text and pending security-code request, across recreation and resume. Protected
 * actions pass through handleSettingsChange or sendDialogMessage. When protection applies, the
 * requested message code is stored in SecurityCodeBehaviorData and message 1 is posted;
 * handleMessage then shows the security-code dialog. onDialogClosed verifies the entered password
 * and posts the stored success or failure code, the forgot-code message 3, or msgOther. Codes
 * other than 1 and 3 return false from handleMessage here.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.telteno.common.BuildConfiguration;
import com.telteno.core.SubscriptionManager;
import com.telteno.core.feature.Feature;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.FSMSPasswordUtility;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.tracking.TrackingHelper;

public abstract class BaseFeatureView extends Fragment
    implements Handler.Callback, AppDialog.IDialogListener
{

    /**
     * Message codes 1 and 3 match the cases in handleMessage, and 4 is sent when the code dialog
     * closes with an unrecognised result.
     */
    public BaseFeatureView()
    {
        MSG_SHOW_SEC_CODE = 1;
        MSG_FORGOT_SEC_CODE = 3;
        msgOther = 4;
        secCodeDataSuffix = ".sec_code_data";
        editorContentSuffix = ".editor_content";
        secCodeDialogTag = "base_feature_view.sec_code_dialog";
        forgotSecCodeDialogTag = "base_feature_view.forgot_sec_code_dialog";
        currentDialog = null;
    }

    /**
     * A tag equal to the open one is ignored unless flag forces it; otherwise the open dialog is
     * dismissed and createDialog's returned tag becomes currentDialog.
     */
    final void showDialog(String s, boolean flag)
    {
        if (s == null || !s.equals(currentDialog) || flag)
        {
            dismissCurrentDialog();
            currentDialog = createDialog(s);
        }
    }

    protected void dismissCurrentDialog()
    {
        if (currentDialog != null)
        {
            AppDialog.setDialogSettingsActivity(currentDialog, getActivity(), null);
            AppDialog.dismissDialog(currentDialog, getActivity());
            currentDialog = null;
        }
    }

    /**
     * Unlike dismissCurrentDialog, keeps currentDialog so onResume can show it again;
     * dialogDismissed prevents a second dismissal until onResume clears it.
     */
    protected void dismissDialogOnPause()
    {
        if (currentDialog != null && !dialogDismissed)
        {
            AppDialog.setDialogSettingsActivity(currentDialog, getActivity(), null);
            AppDialog.dismissDialog(currentDialog, getActivity());
            dialogDismissed = true;
        }
    }

    /**
     * Bundle keys are this prefix plus a suffix, so a prefix P gives P.current_dialog,
     * P.sec_code_data and P.editor_content.
     */
    abstract String getPrefix();

    @Override
    public void onViewCreated(View view, Bundle bundle)
    {
        super.onViewCreated(view, bundle);
        if (bundle != null)
        {
            currentDialog = bundle.getString((new StringBuilder()).append(getPrefix()).append(".current_dialog").toString());
            securityCodeData = (SecurityCodeBehaviorData)bundle.getParcelable((new StringBuilder()).append(getPrefix()).append(secCodeDataSuffix).toString());
            editorContent = bundle.getString((new StringBuilder()).append(getPrefix()).append(editorContentSuffix).toString());
        }
        // Messages posted to this handler come back through handleMessage on the thread that
        // created the view; it must exist before sendDialogMessage is used.
        handler = new Handler(this);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        bundle.putString((new StringBuilder()).append(getPrefix()).append(".current_dialog").toString(), currentDialog);
        if (currentDialog != null)
        {
            // Typed text is read only while a dialog is open; createDialog passes it back as
            // dialogcontent after recreation.
            editorContent = AppDialog.getInputText();
        }
        bundle.putString((new StringBuilder()).append(getPrefix()).append(editorContentSuffix).toString(), editorContent);
        bundle.putParcelable((new StringBuilder()).append(getPrefix()).append(secCodeDataSuffix).toString(), securityCodeData);
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Cleared so a dialog shown again here can be dismissed on the next pause; the forced show
        // is needed because the tag already equals currentDialog.
        dialogDismissed = false;
        if (currentDialog != null)
        {
            showDialog(currentDialog, true);
        }
        TrackingHelper.getInstance().trackScreen(5, this);
    }

    /**
     * The given message code is sent immediately when parental control is inactive, and only after
     * the security code is verified when it is active.
     */
    protected final void handleSettingsChange(int i)
    {
        Context context = MobileSecurityApplication.getInstance();
        Feature feature = Feature.PARENTAL_CONTROL;
        sendDialogMessage(i, feature.isActive(context), "settings change");
    }

    /**
     * With flag false the code is posted at once, for example 7 reaches handleMessage as 7. With
     * flag true a request arriving while the code dialog is open is dropped; otherwise the code
     * and reason, defaulting to "settings change", are stored and message 1 is posted.
     */
    protected final void sendDialogMessage(int i, boolean flag, String s)
    {
        if (flag)
        {
            if (secCodeDialogTag.equals(currentDialog))
            {
                return;
            } else
            {
                securityCodeData = new SecurityCodeBehaviorData(i, s != null ? s : "settings change");
                handler.sendEmptyMessage(1);
                return;
            }
        } else
        {
            handler.sendEmptyMessage(i);
            return;
        }
    }

    /**
     * Returns the tag of the dialog shown, or null, which leaves currentDialog null; the code
     * dialog appears only while a pending request is stored.
     */
    protected String createDialog(String s)
    {
        String s1 = null;
        if (s.equals(secCodeDialogTag) && securityCodeData != null)
        {
            // Cleared before showing, so the getInputText read in onDialogClosed sees only what
            // was typed into this dialog.
            AppDialog.clearInputText();
            Bundle bundle = new Bundle();
            bundle.putString("dialogcontent", editorContent);
            s1 = AppDialog.showCategory5Dialog(401, bundle, secCodeDialogTag, getActivity(), this);
        } else
        {
            if (s.equals("dialog_confirmation_unsubscribe_before_safe_login"))
            {
                return UiHelper.showDialogWithMessage("dialog_confirmation_unsubscribe_before_safe_login", getActivity(), this);
            }
        }
        return s1;
    }

    /**
     * Returns true only for the codes handled here: 3 opens the forgot-code screen, and 1 shows
     * the code dialog and records its tag.
     */
    @Override
    public boolean handleMessage(Message message)
    {
        boolean flag;
        switch (message.what)
        {
        default:
            flag = false;
            break;

        case 3:
            startActivity(new Intent(getActivity(), ForgotSecurityCodeActivity.class));
            flag = true;
            break;

        case 1:
            currentDialog = createDialog(secCodeDialogTag);
            flag = true;
            break;
        }
        return flag;
    }

    @Override
    public void onDialogClosed(int i, String s)
    {
        // Cleared first so a closed dialog is never reshown on resume, whatever its result.
        currentDialog = null;
        editorContent = null;
        if (s == null)
        {
            return;
        }
        // Result 4 leads to the forgot-code screen, result 2 to the stored success or failure code
        // by password check, anything else to msgOther; the request is then dropped so it fires
        // once.
        if (securityCodeData != null && s.equals(secCodeDialogTag))
        {
            if (i == 4)
            {
                handler.sendEmptyMessage(3);
            } else
            if (i == 2)
            {
                if (FSMSPasswordUtility.verifyPassword(AppDialog.getInputText()))
                {
                    handler.sendEmptyMessage(securityCodeData.successMsg);
                } else
                {
                    handler.sendEmptyMessage(securityCodeData.failureMsg);
                }
            } else
            {
                handler.sendEmptyMessage(msgOther);
            }
            securityCodeData = null;
            return;
        }
        if (s.equals("dialog_confirmation_unsubscribe_before_safe_login"))
        {
            UiHelper.handleActionResult(getActivity(), i);
            return;
        }
    }

    @Override
    public void onDialogInput(int i, String s)
    {
    }

    @Override
    public void onDestroyView()
    {
        if (handler != null)
        {
            // Drops pending messages so none reach handleMessage, which starts activities, after
            // the view is gone.
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroyView();
    }

    /**
     * Text that already carries clickable spans only needs the link movement method; otherwise the
     * subclass's span, if any, is attached by TextViewUtilities.
     */
    protected final void makeLinksClickable(TextView textview)
    {
        SpannableString spannablestring = SpannableString.valueOf(textview.getText());
        if (((ClickableSpan[])spannablestring.getSpans(0, spannablestring.length(), ClickableSpan.class)).length > 0)
        {
            textview.setMovementMethod(LinkMovementMethod.getInstance());
            return;
        }
        ClickableSpan clickablespan = createClickableSpan();
        if (clickablespan == null)
        {
            return;
        } else
        {
            TextViewUtilities.setClickableImageLink(getActivity(), textview, clickablespan);
            return;
        }
    }

    protected ClickableSpan createClickableSpan()
    {
        return null;
    }

    /**
     * Without activation, subscribed users with an in-app purchase option first see an unsubscribe
     * confirmation, and others go straight to SafeloginActivity. With activation, a boolean
     * resource chooses between SafeloginActivity with safe.show.home and opening a URL from a
     * string resource.
     */
    public final void onSafeLoginClicked()
    {
        if (!BuildConfiguration.getInstance().requiresActivation())
        {
            if (UiHelper.hasInAppPurchaseOption(getResources()) && SubscriptionManager.getInstance().getServiceState() == ServiceState.Subscribed)
            {
                // Not forced, so an already open confirmation is left as it is.
                showDialog("dialog_confirmation_unsubscribe_before_safe_login", false);
                return;
            } else
            {
                startActivity(new Intent(MobileSecurityApplication.getInstance(), SafeloginActivity.class));
                return;
            }
        }
        if (getActivity().getResources().getBoolean(0x7f0f0038))
        {
            Intent intent = new Intent(getActivity(), SafeloginActivity.class);
            intent.putExtra("safe.show.home", true);
            startActivity(intent);
            return;
        } else
        {
            UiHelper.openUrl(getActivity(), getActivity().getString(0x7f080458));
            return;
        }
    }

    @Override
    public void onPause()
    {
        onFeaturePause();
        super.onPause();
    }

    /**
     * Called when this feature view is paused.
     */
    public void onFeaturePause()
    {
    }

    /**
     * True while this view is the resumed one.
     */
    protected final boolean isScanActive()
    {
        return isResumed();
    }

    private final int MSG_FORGOT_SEC_CODE;
    private final int MSG_SHOW_SEC_CODE;
    /**
     * Null until onViewCreated.
     */
    protected Handler handler;
    private boolean dialogDismissed;
    private String editorContent;
    private String editorContentSuffix;
    protected String currentDialog;
    private String forgotSecCodeDialogTag;
    private String secCodeDataSuffix;
    /**
     * Non-null only between a protected request and the close of the code dialog.
     */
    private SecurityCodeBehaviorData securityCodeData;
    private String secCodeDialogTag;
    private int msgOther;
}

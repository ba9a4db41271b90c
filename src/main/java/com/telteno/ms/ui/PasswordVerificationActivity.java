/*
 * Runs a password-gated flow that ends in a success or failure broadcast. After each resume,
 * handleLaunchIntent turns the launch intent into a Handler message, and handleMessage carries out
 * each step. Message 1 stores a follow-up message code in pendingMessage and shows the password
 * editor. onDialogClosed then checks the password and posts the stored code, or posts message 6,
 * which counts the failure and asks again. Results from the fragment dialogs come back through
 * onDialogResult. failedAttempts and pendingMessage are kept across recreation in the saved
 * instance state.
 */
package com.telteno.ms.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.telteno.applicationcontrol.IApplicationControl;
import com.telteno.core.RuntimeEngine;
import com.telteno.core.feature.Feature;
import com.telteno.ms.accessibility.FsAccessibility;
import com.telteno.ms.engine.ProtectionService;
import com.telteno.ms.settings.FSMSPasswordUtility;
import com.telteno.ms.ui.dialogs.AddMoreTimeDialog;
import com.telteno.ms.ui.dialogs.BaseDialog;
import com.telteno.ms.ui.dialogs.BlockedByTimeUsageDialog;
import com.telteno.ms.ui.dialogs.ParentalControlMalfunctionDialog;

public class PasswordVerificationActivity extends BaseFullScreenActivity implements AppDialog.IDialogListener, Handler.Callback, BaseDialog.DialogResultListener
{
    /**
     * The first two tags name dialogs built in createDialog and closed through onDialogClosed; the
     * last three name BaseDialog fragments whose results arrive in onDialogResult.
     */
    private final String editorDialogTag = "pwdVerAct.editor_dialog";
    private final String confirmDialogTag = "pwdVerAct.confirm_dialog.app.control";
    private final String blockedByTimeDialogTag = "pwdVerAct.blocked_by_time_usage";
    private final String addMoreTimeDialogTag = "pwdVerAct.add_more_time";
    private final String malfunctionDialogTag = "pwdVerAct.nsajkyt5fe";

    /**
     * Bundle keys under which onSaveInstanceState stores failedAttempts and pendingMessage.
     */
    private final String failedAuthenticationKey = "pwdVerAct.failed_authentication";
    private final String pendingMessageKey = "pwdVerAct.follow_up_message";

    /**
     * Three wrong passwords are allowed: failedAttempts goes 1, 2, 3 through message 6, and the
     * fourth prompt sees 3 >= 3 and broadcasts failure instead of showing the editor.
     */
    private final int maxFailedAttempts = 3;

    /**
     * Created with this activity as its Callback, so every posted message is handled in
     * handleMessage.
     */
    private Handler handler;

    private int failedAttempts;
    /**
     * Message code to post once the password is verified; 0 means no step is waiting.
     */
    private int pendingMessage;

    public PasswordVerificationActivity()
    {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.app_dialog);

        handler = new Handler(this);

        if (savedInstanceState != null)
        {
            failedAttempts = savedInstanceState.getInt(failedAuthenticationKey);
            pendingMessage = savedInstanceState.getInt(pendingMessageKey);
        }
    }

    @Override
    public void onPause()
    {
        // Drops every queued step while paused; handleLaunchIntent runs again after the next
        // resume whenever currentDialog is null.
        handler.removeCallbacksAndMessages(null);

        if (currentDialog != null)
        {
            // Clears any typed password so it is not kept while the activity is in the background.
            AppDialog.clearInputText();
        }

        super.onPause();
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();
        // This runs after every resume, not just in onCreate, so the flow restarts from the
        // current intent each time no dialog is open.
        handleLaunchIntent();
    }

    private void handleLaunchIntent()
    {
        // With a dialog already open, nothing is posted, so the flow is not started a second time.
        if (currentDialog == null)
        {
            boolean handled = true;
            String action = getIntent().getAction();

            // This action is the one set on the intent handed to accessibility setup in message
            // 10; it goes straight to message 12 without a password.
            if ("action_87dbvklqy,082".equals(action))
            {
                handler.sendEmptyMessage(12);
            }
            else
            {
                Bundle extras = getIntent().getExtras();

                if (extras != null)
                {
                    // The flags are tested in a fixed order and the first true one wins. The
                    // blocked-app branch also needs a package name; without one, the ad-hoc time
                    // flag is checked next.
                    if (extras.getBoolean("extra_lkui86fg.bnrre"))
                    {
                        handler.sendEmptyMessage(9);
                    }
                    else if (extras.getBoolean("com.telteno.activitymonitor.extra.EXPLOITER_BEING_BLOCKED"))
                    {
                        // Message 1 with arg1 8 means: ask for the password, then run message 8.
                        Message msg = handler.obtainMessage(1, 8, 0);
                        handler.sendMessage(msg);
                    }
                    else if (extras.getBoolean("com.telteno.activitymonitor.extra.APPLICATION_BEING_BLOCKED") && extras.getString("com.telteno.activitymonitor.extra.BLOCKED_APP_NAME") != null)
                    {
                        handler.sendEmptyMessage(3);
                    }
                    else if (extras.getBoolean("com.telteno.activitymonitor.extra.EXTRA_ADD_ADHOC_TIME_REQUESTED"))
                    {
                        // Password first, then message 5 opens the add-more-time dialog.
                        Message msg = handler.obtainMessage(1, 5, 0);
                        handler.sendMessage(msg);
                    }
                    else
                    {
                        handled = false;
                    }
                }
                else
                {
                    handled = false;
                }
            }

            // An intent that matches no branch ends the activity without sending any broadcast.
            if (!handled)
            {
                finish();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // Replaces the stored intent so the next handleLaunchIntent reads the new one; the open
        // dialog is dismissed so the flow can restart from it.
        setIntent(intent);

        dismissDialog();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saved so a recreated activity keeps its attempt count and the step waiting for the
        // password.
        outState.putInt(failedAuthenticationKey, failedAttempts);
        outState.putInt(pendingMessageKey, pendingMessage);
    }

    /**
     * Copies back only the launch flags that were present, adds the package name for the
     * blocked-app and malfunction flags, broadcasts, and then always finishes this activity.
     */
    private void sendResultBroadcast(String action, String blockedPackageName)
    {
        Intent intent = new Intent(action);

        Intent lIntent = getIntent();

        if (lIntent.hasExtra("com.telteno.activitymonitor.extra.APPLICATION_BEING_BLOCKED"))
        {
            intent.putExtra("com.telteno.activitymonitor.extra.APPLICATION_BEING_BLOCKED", lIntent.getBooleanExtra("com.telteno.activitymonitor.extra.APPLICATION_BEING_BLOCKED", false));
            // blockedPackageName may be null, as in every failure call; the extra is then put with
            // a null value.
            intent.putExtra("com.telteno.activitymonitor.extra.APPLICATION_BEING_BLOCKED_PACKAGE_NAME", blockedPackageName);
        }

        if (lIntent.hasExtra("com.telteno.activitymonitor.extra.EXPLOITER_BEING_BLOCKED"))
        {
            intent.putExtra("com.telteno.activitymonitor.extra.EXPLOITER_BEING_BLOCKED", lIntent.getBooleanExtra("com.telteno.activitymonitor.extra.EXPLOITER_BEING_BLOCKED", false));
        }

        if (lIntent.hasExtra("extra_lkui86fg.bnrre"))
        {
            intent.putExtra("extra_lkui86fg.bnrre", lIntent.getBooleanExtra("extra_lkui86fg.bnrre", false));
            intent.putExtra("com.telteno.activitymonitor.extra.APPLICATION_BEING_BLOCKED_PACKAGE_NAME", blockedPackageName);
        }

        sendBroadcast(intent);

        finish();
    }

    @Override
    public final void onDialogClosed(int dialogCode, String dialogTag)
    {
        super.onDialogClosed(dialogCode, dialogTag);

        if (editorDialogTag.equals(dialogTag))
        {
            if (dialogCode == 2)
            {
                // pendingMessage is read and reset before posting, so a later prompt starts
                // without a stale step.
                String passwd = AppDialog.getInputText();
                int action = pendingMessage;
                pendingMessage = 0;

                if (FSMSPasswordUtility.verifyPassword(passwd))
                {
                    // For example, a stored 7 now sets the blocked app to AllowAlways.
                    handler.sendEmptyMessage(action);
                }
                else
                {
                    // The same code travels in arg1 so that, after the retry, the same step runs.
                    Message msg = handler.obtainMessage(6, action, 0);
                    handler.sendMessage(msg);
                }

                // Returning here skips the failure broadcast at the end of the method.
                return;
            }
            else if (dialogCode == 4)
            {
                // Opens the forgotten-code screen in a new task, then falls through to the failure
                // broadcast, which also finishes this activity.
                pendingMessage = 0;

                Intent intent = new Intent(getApplicationContext(), ForgotSecurityCodeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(intent);
            }
            else
            {
                pendingMessage = 0;
            }
        }
        else if (confirmDialogTag.equals(dialogTag))
        {
            // Code 2, the positive button ("allow always"), leads to the password and then step 7.
            // Every other close of either dialog reaches the failure broadcast below.
            if (dialogCode == 2)
            {
                Message msg = handler.obtainMessage(1, 7, 0);
                handler.sendMessage(msg);

                return;
            }
        }
        sendResultBroadcast("telteno.CustomBroadcastIntent.password_verification_fail", null);
    }

    @Override
    public boolean handleMessage(Message message)
    {
        boolean handled = true;

        switch(message.what)
        {
            // ask for the password; arg1 is the message to run once it is verified
            case 1:
            {
                int dialog = message.arg1;
                // Holds the follow-up code for onDialogClosed; the input is cleared so each prompt
                // starts empty.
                pendingMessage = message.arg1;

                AppDialog.clearInputText();

                // The limit is checked when prompting, so the broadcast fires on the prompt that
                // follows the third failure.
                if (failedAttempts >= maxFailedAttempts)
                {
                    sendResultBroadcast("telteno.CustomBroadcastIntent.password_verification_fail", null);
                }
                else
                {
                    super.showDialog(editorDialogTag, false);
                }
            } break;

            // blocked application detected
            case 3:
            {
                Intent intent = getIntent();

                String blockedPackageName = intent.getStringExtra("com.telteno.activitymonitor.extra.BLOCKED_APP_NAME");
                // BlockAlways shows the confirm dialog; AllowWithTimeLimits shows the time-usage
                // dialog; any other mode posts nothing further.
                IApplicationControl.AccessMode mode = RuntimeEngine.getInstance().getApplicationControl().getAccessModeForComponent(blockedPackageName, null);

                if (mode == IApplicationControl.AccessMode.BlockAlways)
                {
                    super.showDialog(confirmDialogTag, false);
                }
                else if (mode == IApplicationControl.AccessMode.AllowWithTimeLimits)
                {
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag(blockedByTimeDialogTag);

                    // Looking up the tag first keeps a second copy from being shown, for example
                    // when the fragment manager has restored one after recreation.
                    if (fragment == null)
                    {
                        BaseDialog dialog = new BlockedByTimeUsageDialog();
                        dialog.resultPending = true;

                        dialog.show(getSupportFragmentManager(), blockedByTimeDialogTag);
                    }
                }

            } break;

            // add more time
            case 5:
            {
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(addMoreTimeDialogTag);

                if (fragment == null)
                {
                    BaseDialog dialog = new AddMoreTimeDialog();
                    dialog.resultPending = true;

                    dialog.show(getSupportFragmentManager(), addMoreTimeDialogTag);
                }

            } break;

            // wrong password, ask again
            case 6:
            {
                // Counted here and checked in message 1, which this step posts with the same
                // follow-up code.
                failedAttempts++;

                Toast.makeText(PasswordVerificationActivity.this, R.string.fsmspwd_incorrect_password, Toast.LENGTH_LONG).show();

                Message msg = handler.obtainMessage(1, message.arg1, 0);
                handler.sendMessage(msg);
            } break;

            // always allow the blocked application
            case 7:
            {
                Intent intent = getIntent();

                String blockedPackageName = intent.getStringExtra("com.telteno.activitymonitor.extra.BLOCKED_APP_NAME");
                // Grants the package permanent access, then reports success with its name.
                RuntimeEngine.getInstance().getApplicationControl().setAccessMode(blockedPackageName, IApplicationControl.AccessMode.AllowAlways);

                sendResultBroadcast("telteno.CustomBroadcastIntent.password_verification_success", blockedPackageName);

            } break;

            case 8:
            {
                // Reached from the exploiter-blocked branch once the password is correct.
                sendResultBroadcast("telteno.CustomBroadcastIntent.password_verification_success", null);

            } break;

            // parental control malfunction
            case 9:
            {
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(malfunctionDialogTag);

                // Shown only if no fragment with this tag exists yet.
                if (fragment == null)
                {
                    BaseDialog dialog = new ParentalControlMalfunctionDialog();
                    dialog.resultPending = true;
                    dialog.show(getSupportFragmentManager(), malfunctionDialogTag);
                }
            } break;

            case 10:
            {
                // Handed to accessibility setup; when this activity is started with this action,
                // handleLaunchIntent posts message 12.
                Intent intent = new Intent(getApplicationContext(), PasswordVerificationActivity.class);
                intent.setAction("action_87dbvklqy,082");

                FsAccessibility.startAccessibilitySetup(this, intent);
            }
            break;

            // turn parental control off
            case 11:
            {
                // Turns the parental control feature off and finishes without sending a broadcast.
                RuntimeEngine.getInstance().postFeatureChange(Feature.PARENTAL_CONTROL.ordinal(), false);
                finish();
            }
            break;

            case 12:
            {
                // Only when the accessibility service is now enabled is application control
                // deactivated and ProtectionService started; the failure broadcast is sent either
                // way.
                if (FsAccessibility.isServiceEnabled(getApplicationContext()))
                {
                    RuntimeEngine.getInstance().getApplicationControl().setActive(false);
                    ProtectionService.start(getApplicationContext());
                }

                sendResultBroadcast("telteno.CustomBroadcastIntent.password_verification_fail", null);
            }
            break;

            default:
            {
                handled = false;
            } break;
        }

        return handled;
    }

    @Override
    protected final String createDialog(String dialogTag)
    {
        // Any tag not handled below yields this empty string.
        String tag = "";

        if (editorDialogTag.equals(dialogTag))
        {
            tag = AppDialog.showCategory5Dialog(401, null, dialogTag, this, this);
        }
        else if (confirmDialogTag.equals(dialogTag))
        {
            Intent intent = getIntent();
            String blockedPackageName = intent.getStringExtra("com.telteno.activitymonitor.extra.BLOCKED_APP_NAME");

            Bundle bundle = new Bundle();
            // param1 carries the blocked package name; the two button labels offer to allow it
            // forever or to cancel, and onDialogClosed acts on the positive code.
            bundle.putString("param1", blockedPackageName);
            bundle.putInt("positive_button_res_id", R.string.fsmsAppControlEnableForever);
            bundle.putInt("negative_button_res_id", R.string.fmsCancel);

            tag = AppDialog.showCategory3Dialog(210, bundle, dialogTag, this, this);
        }

        return tag;
    }

    @Override
    public final void onDialogResult(String tag, int dialogCode, Bundle payload)
    {
        // Positive asks for the password and then opens the add-more-time dialog; any other code
        // reports failure.
        if (blockedByTimeDialogTag.equals(tag))
        {
            if (dialogCode == DialogInterface.BUTTON_POSITIVE)
            {
                Message msg = handler.obtainMessage(1, 5, 0);
                handler.sendMessage(msg);
            }
            else
            {
                sendResultBroadcast("telteno.CustomBroadcastIntent.password_verification_fail", null);
            }
        }
        else if (addMoreTimeDialogTag.equals(tag))
        {
            String action = "telteno.CustomBroadcastIntent.password_verification_fail";

            // Only the positive button reports success; both outcomes include the package name.
            if (dialogCode == DialogInterface.BUTTON_POSITIVE)
            {
                action = "telteno.CustomBroadcastIntent.password_verification_success";
            }

            Intent intent = getIntent();
            String pkgName = intent.getStringExtra("com.telteno.activitymonitor.extra.BLOCKED_APP_NAME");

            sendResultBroadcast(action, pkgName);
        }
        else if (malfunctionDialogTag.equals(tag))
        {
            // Positive runs accessibility setup (10) and negative turns parental control off (11),
            // each behind the password; any other code reports failure.
            if (dialogCode == DialogInterface.BUTTON_POSITIVE)
            {
                Message msg = handler.obtainMessage(1, 10, 0);
                handler.sendMessage(msg);
            }
            else if (dialogCode == DialogInterface.BUTTON_NEGATIVE)
            {
                Message msg = handler.obtainMessage(1, 11, 0);
                handler.sendMessage(msg);
            }
            else
            {
                sendResultBroadcast("telteno.CustomBroadcastIntent.password_verification_fail", null);
            }
        }
    }
}

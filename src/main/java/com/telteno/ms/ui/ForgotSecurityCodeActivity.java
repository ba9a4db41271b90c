/*
 * Runs the forgot-security-code flow. On first creation it launches UpdateHelperActivity when an
 * email address is stored; otherwise it opens the account web page and finishes. When that
 * activity returns RESULT_OK and a reset URL is configured, onPostResume shows
 * ForgotSecurityCodeDialog. Pressing reset reaches onDialogClosed with code 101, which starts a
 * ResetRequestThread at most once per ResetRequester. The thread posts its outcome to the
 * requester's Handler, which relays it to ResetRequestListenerImpl to show progress, finish, or
 * show an error. RetainWrapper carries the state across configuration changes, and the listener is
 * detached from the old instance and reattached in onCreate.
 */
package com.telteno.ms.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.telteno.antitheft.AntiTheft;
import com.telteno.antitheft.DeviceLocker;
import com.telteno.antitheft.LockFeature;
import com.telteno.ms.settings.InfoXmlData;
import com.telteno.ms.telteno_pc.R;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.tracking.TrackingHelper;

public class ForgotSecurityCodeActivity extends BaseFullScreenActivity {
    // Constants
    private final int resetRequestCode = 900;
    private final String forgotCodeDialogTag = "forgot_sec_code_dlg";
    private final String updateClientErrorDialogTag = "update_client_error_dlg";
    private final String resetProgressDialogTag = "reset_progress_dlg";
    private final int resetTimeout = 4000;

    // Retain state
    public class RetainWrapper {
        /**
         * Holds RESULT_FIRST_USER while waiting for UpdateHelperActivity, then that activity's
         * result code, or -25 after a failed reset; onPostResume and createDialog both decide from
         * this value.
         */
        int resultCode;
        /**
         * Stays null until the user confirms the reset; once set it is reused, so a request
         * survives activity recreation.
         */
        ResetRequester requester;

        private RetainWrapper() {
        }
    }

    private ResetRequestListenerImpl resetListener;
    private RetainWrapper retainWrapper;

    /**
     * Receives ResetRequester states on the main thread and turns them into dialogs, a toast or
     * finishing the activity.
     */
    class ResetRequestListenerImpl implements ResetRequester.ResetRequesterListener {
        private ForgotSecurityCodeActivity activity;

        private ResetRequestListenerImpl() {
            // Bound to the activity instance that created it; onCreate builds a fresh listener
            // each time, so callbacks reach the live instance.
            activity = ForgotSecurityCodeActivity.this;
        }

        @Override
        public final void onResetResult(int result) {
            // Progress is delivered when a listener attaches while the request is still running,
            // including after a rotation, so the progress dialog reappears.
            if (result == ResetRequester.STATE_PROGRESS) {
                activity.showDialog(resetProgressDialogTag, false);
            } else if (result == ResetRequester.STATE_RESULT_OK) {
                AppDialog.dismissDialog(resetProgressDialogTag, activity);
                // The lock feature is refreshed before the password check; the toast and scheduled
                // lock happen only when the password suffices, but the activity finishes either
                // way.
                LockFeature fun = AntiTheft.getInstance().getLockFeature2();
                fun.refreshState(false);
                if (fun.isPasswordSufficient()) {
                    Toast.makeText(activity, R.string.androidp_antitheft_reset_device_password_ok, Toast.LENGTH_LONG).show();
                    DeviceLocker.getInstance().scheduleLock();
                }
                activity.finish();
            } else if (result == ResetRequester.STATE_RESULT_ERROR) {
                // -25 is neither RESULT_FIRST_USER nor RESULT_OK, so after recreation onPostResume
                // shows the error dialog again, and createDialog passes this code to the updater
                // result dialog.
                activity.retainWrapper.resultCode = -25;
                activity.showDialog(updateClientErrorDialogTag, false);
            }
        }

    }

    /**
     * Bridges the background thread and the UI. The thread sends STATE_RESULT_OK or
     * STATE_RESULT_ERROR as message codes, and every delivery to the listener goes through
     * pendingMessage. It is static and lives in RetainWrapper, so its only link to an activity is
     * the listener, which is cleared on retain and destroy.
     */
    static class ResetRequester implements Handler.Callback {
        public interface ResetRequesterListener {
            void onResetResult(int resultCode);
        }

        final static int STATE_INITIAL = 0;
        final static int STATE_PROGRESS = 1;
        final static int STATE_RESULT_OK = 2;
        final static int STATE_RESULT_ERROR = 3;

        private ResetRequestListenerImpl listener;
        // Message that delivers the current result to the listener
        private int pendingMessage = 10;
        /**
         * Starts at STATE_INITIAL. onDialogClosed moves it to STATE_PROGRESS once, and
         * handleMessage stores the final OK or error state.
         */
        volatile int result = STATE_INITIAL;

        /**
         * The Handler binds to the looper of the constructing thread; onDialogClosed creates the
         * requester from a click callback, so messages and listener calls run on the main thread.
         */
        final Handler handler = new Handler(this);

        /**
         * Each attach posts pendingMessage, so a new listener immediately receives the current
         * state. With null, the message arrives but nothing is delivered. Synchronising with the
         * delivery block prevents the listener from being swapped mid-call.
         */
        final synchronized void setListener(ResetRequestListenerImpl listener) {
            this.listener = listener;
            handler.sendEmptyMessage(pendingMessage);
        }

        @Override
        public boolean handleMessage(Message msg) {
            // A final state is stored first and then re-posted as pendingMessage, so the listener
            // always gets results through one path. Because the state is kept, a listener attached
            // later still sees it.
            if (msg.what == STATE_RESULT_OK || msg.what == STATE_RESULT_ERROR) {
                result = msg.what;
                handler.sendEmptyMessage(pendingMessage);
                return true;
            } else if (msg.what == pendingMessage) {
                synchronized (this) {
                    if (listener != null) {
                        listener.onResetResult(result);
                    }
                }
            }

            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        resetListener = new ResetRequestListenerImpl();
        // This is non-null only when the activity is recreated after a configuration change; in
        // that case the update check is not launched again.
        retainWrapper = (RetainWrapper) getLastCustomNonConfigurationInstance();
        if (retainWrapper == null) {
            retainWrapper = new RetainWrapper();
            // RESULT_FIRST_USER marks "awaiting result", so onPostResume does nothing until
            // onActivityResult replaces it.
            retainWrapper.resultCode = RESULT_FIRST_USER;
            String email = ApplicationSettings.getInstance().readString(ApplicationSettings.Key.EMAIL_ADDRESS);
            // A missing or empty email skips the update check entirely: the account page opens and
            // the activity finishes.
            if (email != null && email.length() > 0) {
                Intent intent = new Intent(this, UpdateHelperActivity.class);
                intent.putExtra("updatehelper.starting_dialog_code", 5);
                intent.putExtra("updatehelper.update_info_check", true);
                startActivityForResult(intent, resetRequestCode);
            } else {
                UiHelper.openUrl(this, getString(R.string.androidp_tm_update_client_account_url));
                finish();
            }
        } else {
            if (retainWrapper.requester != null) {
                // Reattaching posts the current state, which either redisplays the progress dialog
                // or delivers a result that arrived while no listener was attached.
                retainWrapper.requester.setListener(resetListener);
            }
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // For example, RESULT_CANCELED (0) or -25 falls to the last branch and shows the error
        // dialog.
        if (retainWrapper.resultCode == RESULT_FIRST_USER) {
            // Do nothing: waiting for UpdateHelperActivity result
        } else if (retainWrapper.resultCode == RESULT_OK) {
            ForgotSecurityCodeDialog.newInstance().show(getSupportFragmentManager(), forgotCodeDialogTag);
        } else {
            super.showDialog(updateClientErrorDialogTag, false);
        }
    }

    @Override
    public final RetainWrapper onRetainCustomNonConfigurationInstance() {
        // Detaches the old instance before the configuration change so no callback reaches it; the
        // new instance reattaches in onCreate.
        if (retainWrapper.requester != null) {
            retainWrapper.requester.setListener(null);
        }
        return retainWrapper;
    }

    @Override
    protected void onDestroy() {
        // Also detaches when finishing, so a late result from the thread is not delivered to a
        // destroyed activity.
        if (retainWrapper.requester != null) {
            retainWrapper.requester.setListener(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent backIntent) {
        // onActivityResult runs before onPostResume, so the stored code decides what appears on
        // resume. For example, RESULT_OK with an empty SERVICE_AT_RESET_URL opens the account page
        // and finishes instead of showing the dialog.
        if (requestCode == resetRequestCode) {
            retainWrapper.resultCode = resultCode;
            if (retainWrapper.resultCode == RESULT_OK) {
                String updateUrl = FsmsUpdateInformation.getInstance(this).getInfoXmlValue(InfoXmlData.InfoXmlKey.SERVICE_AT_RESET_URL);
                if (updateUrl == null || updateUrl.length() == 0) {
                    UiHelper.openUrl(this, getString(R.string.androidp_tm_update_client_account_url));
                    finish();
                }
            }
        }
    }

    @Override
    protected final String createDialog(String tag) {
        if (updateClientErrorDialogTag.equals(tag)) {
            return UiHelper.showUpdaterResultDialogDefault(retainWrapper.resultCode, this, this, tag);
        } else if (resetProgressDialogTag.equals(tag)) {
            return AppDialog.showCategory1Dialog(8, tag, this, this);
        }

        return null;
    }

    @Override
    public final void onDialogClosed(int requestCode, String dialogTag) {
        super.onDialogClosed(requestCode, dialogTag);
        if (forgotCodeDialogTag.equals(dialogTag)) {
            if (requestCode == 101) {
                if (retainWrapper.requester == null) {
                    retainWrapper.requester = new ResetRequester();
                }
                ResetRequester requester = retainWrapper.requester;
                // Start the reset request only once
                boolean startRequest = false;
                // The check and the state change happen together under the requester's lock, so a
                // second 101 only reattaches the listener instead of starting another thread.
                synchronized (requester) {
                    if (requester.result == ResetRequester.STATE_INITIAL) {
                        requester.result = ResetRequester.STATE_PROGRESS;
                        startRequest = true;
                    }
                }
                if (startRequest) {
                    new ResetRequestThread(requester).start();
                }
                // Attaching delivers STATE_PROGRESS straight away, which shows the progress
                // dialog, or delivers a final state that is already known.
                retainWrapper.requester.setListener(resetListener);
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * The reset button reports 101; the cancel button and back (onCancel) report 100. Both go
     * through the host's onDialogClosed, and a host of another type is ignored by catching
     * ClassCastException.
     */
    public static class ForgotSecurityCodeDialog extends DialogFragment implements View.OnClickListener {
        static ForgotSecurityCodeDialog newInstance() {
            ForgotSecurityCodeDialog fragment = new ForgotSecurityCodeDialog();
            fragment.setStyle(STYLE_NO_TITLE, 0);
            return fragment;
        }

        @Override
        public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflating with a null parent means layout params on the layout's root are not
            // applied.
            View v = inflater.inflate(R.layout.forgot_security_code_dlg, null);
            v.findViewById(R.id.forgot_security_code_dialog_reset_button).setOnClickListener(this);
            v.findViewById(R.id.forgot_security_code_dialog_cancel_button).setOnClickListener(this);
            return v;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);

            try {
                ((ForgotSecurityCodeActivity) getActivity()).onDialogClosed(100, getTag());
            } catch (ClassCastException e) {
            }
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.forgot_security_code_dialog_reset_button) {
                TrackingHelper.getInstance().trackEvent(27, new Object[] { });

                try {
                    ((ForgotSecurityCodeActivity) getActivity()).onDialogClosed(101, getTag());
                } catch (ClassCastException e) {
                }
                // Dismissal happens after reporting, so the activity has already acted on the
                // choice.
                dismiss();
            } else {
                try {
                    ((ForgotSecurityCodeActivity) getActivity()).onDialogClosed(100, getTag());
                } catch (ClassCastException e) {
                }
                dismiss();
            }
        }
    }
}

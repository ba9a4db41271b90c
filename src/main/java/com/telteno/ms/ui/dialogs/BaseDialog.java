/*
 * Base for the app's dialog fragments. It carries a result code and an optional bundle through the
 * dialog's life and hands them to a listener on dismiss. Subclasses call setResultCode or
 * finishWithData from their click handlers and then dismiss. onDismiss looks for a
 * DialogResultListener among the parent fragments, then the activity, and calls it with the
 * fragment tag. The code and data are saved in onSaveInstanceState and restored in onCreate, so a
 * recreated dialog still reports the earlier choice.
 */
package com.telteno.ms.ui.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

public abstract class BaseDialog extends DialogFragment {

    /**
     * Reported when a dialog closes without a subclass setting a code; subclass constructors may
     * replace this default.
     */
    protected int resultCode = -2;
    private Bundle resultData = null;
    /**
     * Within these dialogs only show() touches this flag, resetting it to false each time the
     * dialog is shown.
     */
    public boolean resultPending;

    protected BaseDialog() {
        // empty
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.DialogFragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restored values override any default a subclass constructor set.
            resultCode = savedInstanceState.getInt("BaseDialog.extra.result.code");
            resultData = savedInstanceState.getBundle("BaseDialog.extra.result.data");
        }
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.DialogFragment#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        outState.putInt("BaseDialog.extra.result.code", resultCode);
        outState.putBundle("BaseDialog.extra.result.data", resultData);
        super.onSaveInstanceState(outState);
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.DialogFragment#onDestroyView()
     */
    @Override
    public final void onDestroyView() {
        // A retained dialog must not send its dismiss message when its view is destroyed
        if ((getDialog() != null) && (getRetainInstance())) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.DialogFragment#show(android.support.v4.app.FragmentManager, java.lang.String)
     */
    @Override
    public final void show(FragmentManager manager, String tag) {
        resultPending = false;
        super.show(manager, tag);
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.DialogFragment#onDismiss(android.content.DialogInterface)
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // The listener is called only while the fragment is resumed and not being removed;
        // otherwise the result is dropped.
        if ((isResumed()) && (!isRemoving())) {
            // The nearest parent fragment implementing the listener wins, else the activity
            Object listener = null;
            Fragment fragment = getParentFragment();
            while (fragment != null) {
                if (DialogResultListener.class.isAssignableFrom(fragment.getClass())) {
                    listener = fragment;
                    break;
                }
                fragment = fragment.getParentFragment();
            }
            // fragment is null only when the walk found no matching parent, so the activity is
            // consulted only in that case.
            if (fragment == null) {
                FragmentActivity activity = getActivity();
                if ((activity != null)
                        && (DialogResultListener.class.isAssignableFrom(activity.getClass()))) {
                    listener = activity;
                }
            }

            if (listener != null) {
                ((DialogResultListener) listener).onDialogResult(getTag(), resultCode, resultData);
            }
        }
        super.onDismiss(dialog);
    }

    public interface DialogResultListener {

        void onDialogResult(String tag, int resultCode, Bundle data);
    }

    protected final void setResultCode(int result) {
        resultCode = result;
        // Clearing the data means a code-only result never carries a bundle left from an earlier
        // finishWithData.
        resultData = null;
    }

    protected final void finishWithData(Bundle data) {
        resultCode = Activity.RESULT_OK;
        resultData = data;
    }
}

package com.telteno.ms.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * Base class for the list items of the "More" list.
 */
public abstract class AMoreSubView {

	/**
	 * Used to persist the current dialog key inside Bundle
	 */
	private final String dialogStateKey = "MoreSubView.current_dialog";

	/**
	 * Used when persisting a text field content inside Bundle
	 */
	private String editorContentKey = "AMoreSubView.editor_content";

	/**
	 * Activity reference
	 */
	protected final FragmentActivity activity;

	/**
	 * Contains the key* (another name for string identifier) of the current Dialog. Can be non-open one.
	 */
	protected String currentDialog;

	/**
	 * Text entered to the text field, implementors are responsible for grabbing it
	 */
	protected String editorContent;

	/**
	 * Non-zero means view created and not yet destroyed. Can be used to ignore calls if view
	 * is not created.
	 * 
	 */
	int viewState = 0;

	/**
	 * true if related dialog is visible, false otherwise. If the current view wants dialogs, one <b>MUST</b> use
	 * showCurrentDialog() for showing it and hideDialog() for hiding it. This switch will be assured to be correct
	 * always if above rules effects.
	 */
	private boolean dialogVisible = false;

	/**
	 * Ture to indicate that the dialog is suspended (i.e. hidden for some other reason that being behind another
	 * dialog), false otherwise.
	 */
	private boolean stopped;

	/**
	 * The activity is kept for dialogs and for starting activities, and is never replaced.
	 */
	public AMoreSubView(final FragmentActivity a) {
		activity = a;
	}

	/**
	 * Creates the content view unless it already exists, restoring the dialog state from the saved Bundle.
	 */
	public final void createView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// A second call while the view exists is ignored, and the saved state is not reapplied.
		if (viewState != 0)
			return;
		// The saved state is restored before inflateView, so implementations already see
		// currentDialog and editorContent.
		if (savedInstanceState != null) {
			currentDialog = savedInstanceState.getString(dialogStateKey);
			editorContent = savedInstanceState.getString(editorContentKey);
		}
		// If inflateView returns 0, the view counts as not created and every guarded method below
		// stays a no-op.
		viewState = inflateView(inflater, container, savedInstanceState);
	}

	public final void showCurrentDialog() {
		// stopped is cleared even when the early return follows, so a later suspendDialog can
		// dismiss again.
		final boolean wasStopped = stopped;
		stopped = false;
		if ((dialogVisible && !wasStopped) || viewState == 0)
			return;
		// forceCreate is true, so the dialog is dismissed and resolved again even when the key is
		// unchanged.
		showDialog(currentDialog, true);
		onShow();
		dialogVisible = true;
	}

	public final void hideDialog() {
		if (!dialogVisible || viewState == 0)
			return;
		// A dialog can be marked visible while currentDialog is null, when resolveDialog found
		// nothing.
		if (currentDialog != null) {
			AppDialog.setDialogSettingsActivity(currentDialog, activity, null);
			AppDialog.dismissDialog(currentDialog, activity);
		}

		onHide();
		dialogVisible = false;
	}

	public final void saveState(final Bundle outState) {
		if (viewState == 0)
			return;
		outState.putString(dialogStateKey, currentDialog);
		if (currentDialog != null) {
			// The field text is read only while a dialog key is set. Otherwise the last known
			// editorContent is saved.
			editorContent = AppDialog.getInputText();
		}
		outState.putString(editorContentKey, editorContent);
		onSaveState(outState);
	}

	public final void destroyView() {
		if (viewState == 0)
			return;
		onDestroyView();

		// This is reset only after onDestroyView, so the subclass still runs while the view counts
		// as created.
		viewState = 0;
	}

	public final void dispatchResult(final int requestCode, final int resultCode) {
		if (viewState == 0)
			return;
		onResult(requestCode, resultCode);
	}

	/**
	 * Creates the view. The return value is stored as the view state.
	 * 
	 * @param inflater
	 *            basic inflater
	 * @param container
	 *            (optional)
	 * @param savedInstanceState
	 *            (optional)
	 * @return the sub view's id (its view_* layout), 0 if no view was created.
	 */
	protected abstract int inflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

	/**
	 * Called right after showCurrentDialog() has been called, can be used to set extra properties to dialog.
	 */
	protected abstract void onShow();

	/**
	 * Called after current dialog has been closed
	 */
	protected abstract void onHide();

	protected abstract void onResult(int requestCode, int resultCode);

	protected abstract void onSaveState(Bundle outState);

	/**
	 * Optional
	 */
	protected abstract void onDestroyView();

	/**
	 * Dismisses the current dialog and forgets it.
	 */
	protected final void dismissDialog() {

		if (currentDialog != null) {
			AppDialog.setDialogSettingsActivity(currentDialog, activity, null);
			AppDialog.dismissDialog(currentDialog, activity);
			currentDialog = null;
		}
	}

    /**
     * Dismisses the current dialog while keeping its key, so it can be shown again by showCurrentDialog().
     */
    public final void suspendDialog() {
		// The key and dialogVisible are kept. The stopped flag makes repeated calls dismiss only
		// once.
		if (currentDialog != null && !stopped) {
			AppDialog.setDialogSettingsActivity(currentDialog, activity, null);
			AppDialog.dismissDialog(currentDialog, activity);
			stopped = true;
		}
    }

	/**
	 * @param dialogKey
	 * @param forceCreate
	 *            Force to re-create dialog content, if true dialog will be closed first using AppDialog.dismissDialog
	 */
	final void showDialog(final String dialogKey, final boolean forceCreate) {
		// The same key without force does nothing. A null key always dismisses the current dialog
		// and resolves again.
		if (dialogKey != null && dialogKey.equals(currentDialog) && !forceCreate)
			return;
		dismissDialog();
		// This may become null when resolveDialog finds no dialog.
		currentDialog = resolveDialog(dialogKey);
	}

	/**
	 * Returns new resolved dialog key for the given parameter. If no dialog is found, null should be returned. Method
	 * is for called only for showing a initial dialog.
	 */
	protected abstract String resolveDialog(String dialogKey);

	protected final FragmentActivity getActivity() {
		return activity;
	}

	/**
	 * Implementor must always use this method when opening new ActivityBase
	 */
	protected final void startForResult(final Intent intent, final int requestCode) {
		activity.startActivityForResult(intent, requestCode);
	}

}

/*
 * Lists up to 30 infection records from the app's scan content provider and lets the user delete
 * them all at once or one at a time. A CursorLoader started in onCreate fills the adapter in
 * onLoadFinished, and the delete button is enabled only while the adapter holds rows. Deletions go
 * to the anti-virus feature through reportInfections. Their progress returns on the callback stub
 * registered in onCreate and removed in onDestroy, whose flags decide the result toast and the
 * review request. Back with rows pending asks for confirmation, and changing either scan-trigger
 * setting closes the activity.
 */
package com.telteno.ms.ui;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.telteno.antivirus.AvFeature;
import com.telteno.antivirus.InfectedFile;
import com.telteno.common.NotificationHandler;
import com.telteno.core.RuntimeEngine;
import com.telteno.core.feature.Feature;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.engine.RateAndReviewRequestManager;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ApplicationSettingsNotifier;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ufo.IDeleteStatusCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A class for infection list.
 */
public class AntiVirusInfectionListActivity extends BaseFullScreenActivity implements View.OnClickListener,
        AppDialog.IDialogListener, AdapterView.OnItemClickListener,
        ApplicationSettingsNotifier.OnSettingsChangedListener, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * A button to delete all infections displayed in the list of infections.
     */
    private Button deleteButton;

    /**
     * A custom adapter to hold the data of infections.
     */
    private InfectionListAdapter infectionAdapter;

    /**
     * The infection item whose detailed information is displayed.
     */
    private InfectedFile selectedInfection;

    /**
     * Flag indicating whether a toast about the deletion result has already been shown.
     */
    boolean toastShown;

    /**
     * Flag indicating whether a single infection is being deleted.
     */
    boolean isSingleDelete;

    /**
     * Flag indicating whether any of the file deletions failed.
     */
    boolean deleteFailed = false;

    /**
     * Flag indicating whether deletions are currently in progress.
     */
    boolean deleteInProgress = false;

    /**
     * Flag indicating that rate and review should be shown.
     */
    boolean shouldRequestReview = false;

    /**
     * Flag indicating whether deletions were successfully performed on any/all files.
     */
    boolean hasDeletedItems = false;

    /**
     * The callbacks share the activity's flags: onDeleteResult resets them and marks work in
     * progress, each onFileDeleted records failure or success, and onDeleteFinished clears the
     * progress flag and reports on the UI thread.
     */
    private final IDeleteStatusCallback.Stub deleteStatusCallback = new IDeleteStatusCallback.Stub() {
        
        @Override
        public final void onFileDeleted(final String filePath, final int deleteStatus) {
            
            // Delete failed.
            if (3 == deleteStatus) {
                // A single failed file is enough to show the failure toast at the end, even if
                // other files succeeded.
                deleteFailed = true;
                return;
            }

            shouldRequestReview = true;
        }

        @Override
        public final void onDeleteResult(final int result) {
            // Resetting here discards any failure or review flag set by an onFileDeleted that
            // arrived before this call.
            deleteFailed = false;
            deleteInProgress = true;
            shouldRequestReview = false;
        }

        @Override
        public final void onDeleteFinished() {
            // Cleared before posting, so the Runnable's deleteInProgress check sees false unless
            // another onDeleteResult arrives in between.
            deleteInProgress = false;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final AntiVirusInfectionListActivity activity = AntiVirusInfectionListActivity.this;

                    // Dismiss delete progress indicator.
                    activity.dismissDialog();

                    // Indicate whether the deletion succeeded.
                    if (!activity.deleteInProgress && !activity.toastShown) {

                        // At most one toast is shown per deletion. A failure toast wins, a bulk
                        // delete of files alone, with no package to uninstall, says the files were
                        // deleted, and a single delete without failure shows none.
                        if (activity.deleteFailed) {
                            Toast.makeText(activity, activity.getText(R.string.antivirus_delete_failed), Toast.LENGTH_LONG).show();
                            activity.toastShown = true;
                        } else if (!activity.isSingleDelete && !activity.hasDeletedItems) {
                            Toast.makeText(activity, activity.getText(R.string.antivirus_delete_suspected_unneeded),
                                    Toast.LENGTH_LONG).show();
                            activity.toastShown = true;
                        }
                    }

                    // Launch the Rate and Review dialog, if criteria for showing have been fulfilled.
                    if (activity.shouldRequestReview) {
                        // Any file reported with a status other than 3 leads to the review
                        // request, whether or not the failure toast was shown.
                        RateAndReviewRequestManager.requestReview(activity);
                    }
                }
            });
        }
    };

    /**
     * Rebuilds the adapter from scratch on each load. Column indexes 0 to 4 follow the projection
     * order in onCreateLoader (c3, c2, c5, c4, c8), so changing either side requires changing the
     * other.
     */
    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {

        // Empty the adapter before redrawing.
        infectionAdapter.clear();

        if (cursor != null) {

            // A cursor with no rows clears the stored infection status and cancels the infection
            // notification; a null cursor only empties the list.
            if (cursor.moveToFirst()) {
                while (cursor.isAfterLast() == false) {
                    String infectionName = cursor.getString(0);
                    String filePath = cursor.getString(1);
                    int category = cursor.getInt(2);
                    String packageName = cursor.getString(3);
                    int scanClass = cursor.getInt(4);

                    // Add individual infections to the adapter.
                    infectionAdapter.add(new InfectedFile(filePath, infectionName, packageName, category, scanClass));

                    // Go to next row
                    cursor.moveToNext();
                }
            }

            // Empty cursor received. Reset the scan status
            else {
                ApplicationSettings settings = ApplicationSettings.getInstance();
                settings.setInfectionStatus(false);

                NotificationHandler infectionNotifier = new NotificationHandler(MobileSecurityApplication.getInstance());
                infectionNotifier.notificationManager.cancel(-5);
            }
        }

        // Enabled exactly when at least one row was loaded; 0 rows disables delete.
        deleteButton.setEnabled(!(infectionAdapter.getCount() <= 0));

        // inform list view about changed data
        infectionAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.anti_virus_infection_list_layout);

        deleteButton = (Button) findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(this);
        deleteButton.setEnabled(false);

        // The adapter is built on the application context rather than this activity.
        infectionAdapter = new InfectionListAdapter(MobileSecurityApplication.getInstance());

        ListView infectionList = (ListView) findViewById(R.id.infectionListView);
        infectionList.setAdapter(infectionAdapter);
        infectionList.setOnItemClickListener(this);
        // The ListView shows the no_infections view whenever the adapter is empty.
        infectionList.setEmptyView(findViewById(R.id.no_infections));

        // Restore the state from the bundle.
        if (savedInstanceState != null) {
            // Restores the detail selection and whether the result toast was already shown, so a
            // recreated activity does not repeat it.
            selectedInfection = savedInstanceState.getParcelable("avila.detail_item_infection");
            toastShown = savedInstanceState.getBoolean("avila.toast_shown_already", false);
        }

        AvFeature avFeature = RuntimeEngine.getInstance().avFeature;
        if (avFeature != null) {
            // Registers the stub with true; onDestroy passes false for the same stub. With a null
            // avFeature, no delete callbacks are registered.
            avFeature.setScanListener(deleteStatusCallback, true);
        }

        // Initiate loading of infections.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();

        Context context = getApplicationContext();
        // Leaves at once when anti-virus is inactive, before registering for settings changes.
        if (!Feature.ANTI_VIRUS.isActive(context)) {
            finish();
            return;
        }

        ApplicationSettingsNotifier notifier = ApplicationSettingsNotifier.getInstance();
        notifier.registerListener(this);

        // If the delete progress dialog is current but no deletion is in progress, it is dismissed
        // and the button refreshed; while a deletion runs, the button stays disabled.
        if ("avila.progress.delete".equals(currentDialog)) {
            if (!deleteInProgress) {
                dismissDialog();

                // Refresh the Delete button.
                deleteButton.setEnabled(!(infectionAdapter.getCount() <= 0));
                return;
            }

            else {
                deleteButton.setEnabled(false);
            }
        }

        else {
            deleteButton.setEnabled(!(infectionAdapter.getCount() <= 0));
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back with rows listed opens the leave confirmation and consumes the key; with an empty
        // list, normal back handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK && (infectionAdapter.getCount() > 0)) {
            super.showDialog("avila.confirm_leaving", false);
            return true;
        }

        else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (selectedInfection != null) {
            outState.putParcelable("avila.detail_item_infection", selectedInfection);
        }

        // Always saved, unlike the selection, which is stored only when set.
        outState.putBoolean("avila.toast_shown_already", toastShown);
    }

    @Override
    public void onPause() {
        ApplicationSettingsNotifier notifier = ApplicationSettingsNotifier.getInstance();
        notifier.unregisterListener(this);

        super.onPause();
    }

    @Override
    public void onDestroy() {

        AvFeature avFeature = RuntimeEngine.getInstance().avFeature;
        if (avFeature != null) {
            avFeature.setScanListener(deleteStatusCallback, false);
        }

        super.onDestroy();
    }

    @Override
    public void onClick(final View view) {
        if (deleteButton == view) {

            super.showDialog("avila.progress.delete", false);

            // Disable the button until the deletion task has finished.
            deleteButton.setEnabled(false);

            // Cancel the infection notification.
            NotificationHandler infectionNotifier = new NotificationHandler(MobileSecurityApplication.getInstance());
            infectionNotifier.notificationManager.cancel(-5);

            // Report the track event for actual removals.
            TrackingHelper tracker = TrackingHelper.getInstance();
            tracker.trackEvent(21, new Object[0]);
            // Flags are reset before reportInfections so the result callbacks judge this deletion
            // alone.
            toastShown = false;
            isSingleDelete = false;

            // Start the infection deletion.
            AvFeature avFeature = RuntimeEngine.getInstance().avFeature;
            if (avFeature != null) {
                List<InfectedFile> infections = new ArrayList<InfectedFile>();
                for (int index = 0; index < infectionAdapter.getCount(); index++) {
                    infections.add(infectionAdapter.getItem(index));
                }

                int deletedCount = avFeature.reportInfections(infections);
                // The count is of packages: with none among the items, the bulk delete's toast
                // says the files were deleted.
                hasDeletedItems = deletedCount > 0;
            }
        }
    }

    @Override
    public final void onDialogClosed(final int dialogId, final String dialogTag) {
        super.onDialogClosed(dialogId, dialogTag);

        if ("avila.confirm_leaving".equals(dialogTag)) {
            // Closing the leave confirmation with id 2 finishes the activity; any other id falls
            // through to refresh the delete button.
            if (dialogId == 2) {
                finish();
                return;
            }
        } else if ("avile.infection_detail".equals(dialogTag)) {
            // Closing the detail dialog with id 3 deletes only the selected item, with no progress
            // dialog. It returns before the button refresh, so the delete button stays disabled as
            // onItemClick left it.
            if (dialogId == 3 && (selectedInfection != null)) {

                toastShown = false;
                isSingleDelete = true;
                AvFeature avFeature = RuntimeEngine.getInstance().avFeature;
                if (avFeature != null) {
                    int deletedCount = avFeature.reportInfections(Arrays.asList(selectedInfection));
                    hasDeletedItems = deletedCount > 0;
                }

                // Cleared so a later save or detail dialog does not reuse the deleted item.
                selectedInfection = null;
                return;
            }
        }

        deleteButton.setEnabled(!(infectionAdapter.getCount() <= 0));
    }

    @Override
    public void onItemClick(final AdapterView<?> adapterView, final View view, final int i, final long l) {
        // Disabled while the detail dialog is open; onDialogClosed re-enables it unless a single
        // delete starts.
        deleteButton.setEnabled(false);
        selectedInfection = infectionAdapter.getItem(i);
        super.showDialog("avile.infection_detail", false);
    }

    @Override
    protected final String createDialog(final String tag) {
        // Returns the tag AppDialog gives for each known tag. The detail dialog needs a selection
        // and yields null without one, as do unknown tags.
        if ("avile.infection_detail".equals(tag)) {
            if (selectedInfection != null) {
                Bundle params = new Bundle();
                params.putParcelable("param1", selectedInfection);
                params.putString("param2", selectedInfection.displayName);
                // The selected item and its display name reach the dialog as param1 and param2.
                return AppDialog.showCategory8Dialog(params, "avile.infection_detail", this, this);
            }
        } else if ("avila.confirm_leaving".equals(tag)) {
            return AppDialog.showCategory3Dialog(201, null,
                    "avila.confirm_leaving", this, this);
        } else if ("avila.progress.delete".equals(tag)) {
            return AppDialog.showCategory1Dialog(4,
                    "avila.progress.delete", this, this);
        }

        return null;
    }

    @Override
    public final void onSettingChanged(final ApplicationSettings.Key key) {

        // Changing either scan-trigger setting cancels the infection notification and closes the
        // list.
        if (key == ApplicationSettings.Key.VIRUS_SCAN_UPON_INSTALLATION
                || key == ApplicationSettings.Key.VIRUS_SCAN_UPON_STORAGE_MOUNTED) {
            NotificationHandler infectionNotifier = new NotificationHandler(MobileSecurityApplication.getInstance());
            infectionNotifier.notificationManager.cancel(-5);

            finish();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int loaderId, final Bundle bundle) {

        Context context = MobileSecurityApplication.getInstance();
        // The authority is the app's package name plus .ScanContentProvider, and the path is
        // infections.
        final Uri contentUri = Uri.parse("content://" + context.getPackageName() + ".ScanContentProvider/"
                + "infections");

        String[] projectionArray = new String[] { "c3", "c2", "c5", "c4", "c8" };

        // Only rows whose c6 equals the string 0 are loaded.
        String selectionClause = "c6 = ?";
        String[] selectionArgs = new String[] { Integer.toString(0) };

        // LIMIT 30 is appended to the sort order, so at most the 30 rows with the highest c1 are
        // loaded.
        String sortOrder = "c1 DESC LIMIT 30";

        return new CursorLoader(context, contentUri, projectionArray, selectionClause, selectionArgs, sortOrder);
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        // Do nothing.
    }
}

/*
 * Lists apps as checkboxes and lets the user change each app's access mode in ApplicationControl,
 * in one of two modes picked by an intent extra. In block mode a checked item means allowed; in
 * time-limits mode it means allowed with time limits, and apps blocked always are flagged.
 * ApplicationListAsyncTaskLoader builds the items in the background, and onLoadFinished derives
 * each item's checked and blocked flags from the current access modes before binding the adapter.
 * Item clicks write the new mode, update the item, save the scroll position and refresh the
 * adapter; onLoadFinished restores a saved position when it rebinds.
 */
package com.telteno.ms.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telteno.applicationcontrol.ApplicationControl;
import com.telteno.applicationcontrol.IApplicationControl.AccessMode;
import com.telteno.core.RuntimeEngine;
import com.telteno.ms.tracking.TrackableActivity;
import com.telteno.ms.ui.IconCheckBoxListAdapter.AppControlListItem;

import java.util.List;

/** Activity to customize parental control settings. */
public class ParentalControlApplicationListActivity extends TrackableActivity
        implements OnClickListener, OnItemClickListener, LoaderCallbacks {

    private ApplicationControl appControl;
    private boolean timeLimitsMode;

    private ListView appList;
    private View progressView;
    /**
     * First visible list position and its pixel offset, captured before an access mode is changed.
     */
    private int savedFirstPosition, savedTopOffset;

    private List<AppControlListItem> appItems;
    /**
     * Starts true so the progress view shows until the first load completes.
     */
    private boolean isLoading = true;

    @Override
    public final void onLoadFinished(final Loader loader, final Object data) {
        @SuppressWarnings("unchecked")
        List<AppControlListItem> newAppItems = (List<AppControlListItem>) data;
        // Setting isLoading first makes the next line hide the progress view.
        if (newAppItems != null) { // just to be safe ...
            isLoading = false;
            progressView.setVisibility(isLoading ? View.VISIBLE : View.GONE);

            // prepare UI elements
            for (AppControlListItem item : newAppItems) {
                AccessMode mode =
                        appControl.getAccessModeForComponent(item.packageName, item.componentName);
                boolean checked;
                boolean blocked;
                // Time-limits mode: BlockAlways gives blocked and unchecked, AllowWithTimeLimits
                // gives checked, AllowAlways gives neither; block mode checks every mode except
                // BlockAlways and never marks blocked.
                if (timeLimitsMode) {
                    blocked = mode == AccessMode.BlockAlways;
                    checked = mode == AccessMode.AllowWithTimeLimits;
                } else {
                    checked = mode != AccessMode.BlockAlways;
                    blocked = false;
                }
                item.checked = checked;
                item.blocked = blocked;
            }

            appItems = newAppItems;
            appList.setAdapter(
                    new IconCheckBoxListAdapter(
                            this,
                            appItems,
                            appList.getHeaderViewsCount()));
            // Position 0 is never restored; resetting to 0 applies a saved position only once.
            if (savedFirstPosition > 0 && savedFirstPosition < appList.getCount()) {
                appList.setSelectionFromTop(savedFirstPosition, savedTopOffset);
                savedFirstPosition = 0;
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // Missing extras select block mode.
        timeLimitsMode =
                extras != null && extras.getBoolean("extra_is_set_time_limits_mode");
        if (timeLimitsMode) {
            setContentView(R.layout.activity_parentalcontrol_setdailylimit_list);
            findViewById(R.id.pcrbps_showall).setOnClickListener(this);
        } else {
            setContentView(R.layout.activity_parentalcontrol_blockapp_list);
        }

        // get list
        appList = (ListView) findViewById(R.id.pcrbps_list);
        ViewGroup header =
                (ViewGroup) getLayoutInflater().inflate(
                        R.layout.view_checkboxlist_header,
                        appList,
                        false);
        // The header is added as not selectable, and every click position must be shifted by the
        // header count.
        appList.addHeaderView(header, null, false);
        appList.setOnItemClickListener(this);

        if (!timeLimitsMode) {
            TextView x = (TextView) findViewById(R.id.pcrbps_checkboxlist_header_text1);
            x.setText(R.string.parentalcontrol_blockapp_title);
            x = (TextView) findViewById(R.id.pcrbps_checkboxlist_header_text2);
            x.setText(R.string.parentalcontrol_blockapp_instructions);
        }

        UiHelper.lockOrientationOnSmallScreen(this);
        progressView = findViewById(R.id.pcrbps_progress);

        /* get access control setting for each application */
        appControl = RuntimeEngine.getInstance().getApplicationControl();
        progressView.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        // Loader results arrive in onLoadFinished.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onItemClick(final AdapterView<?> parent,
            final View view,
            final int position,
            final long id) {
        // Example: with one header, a click at position 1 maps to appItems index 0.
        int pos = position - appList.getHeaderViewsCount();
        AppControlListItem item = appItems.get(pos);
        // toggle the access mode
        if (timeLimitsMode) {
            AccessMode oldMode =
                    appControl.getAccessModeForComponent(item.packageName, item.componentName);
            AccessMode newMode;
            // Only AllowAlways and AllowWithTimeLimits swap; any other mode, such as BlockAlways,
            // stays unchanged and nothing is written.
            if (oldMode == AccessMode.AllowAlways) {
                newMode = AccessMode.AllowWithTimeLimits;
            } else if (oldMode == AccessMode.AllowWithTimeLimits) {
                newMode = AccessMode.AllowAlways;
            } else {
                newMode = oldMode;
            }
            if (newMode != oldMode) {
                item.checked = newMode == AccessMode.AllowWithTimeLimits;
                saveScrollPosition();
                appControl.setAccessMode(item.packageName, newMode);
            }
        } else {
            // In block mode the checkbox state alone decides between AllowAlways and BlockAlways.
            item.checked = !item.checked;
            saveScrollPosition();
            appControl.setAccessMode(
                    item.packageName,
                    item.checked ? AccessMode.AllowAlways : AccessMode.BlockAlways);
        }
        // Because a header was added, ListView wraps the adapter in a HeaderViewListAdapter, which
        // is unwrapped to notify the list adapter itself.
        Adapter adapter = parent.getAdapter();
        ((BaseAdapter) ((HeaderViewListAdapter) adapter).getWrappedAdapter())
            .notifyDataSetChanged();
    }

    private void saveScrollPosition() {
        savedFirstPosition = appList.getFirstVisiblePosition();
        View firstRow = appList.getChildAt(0);
        // Offset of the first row's top from the list padding, or 0 when no row is laid out.
        savedTopOffset = firstRow == null ? 0 : firstRow.getTop() - appList.getPaddingTop();
    }

    @Override
    public void onClick(final View v) {
        if (v.getId() == R.id.pcrbps_showall) {
            Intent setdaily =
                    new Intent(this, ParentalControlSetDailyLimitActivity.class);
            // FORWARD_RESULT hands this activity's result target to the daily-limit activity, and
            // finish removes this list from the back stack.
            setdaily.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(setdaily);
            finish();
        }
    }

    @Override
    public final AsyncTaskLoader onCreateLoader(final int id, final Bundle args) {
        return new ApplicationListAsyncTaskLoader(this);
    }

    @Override
    public final void onLoaderReset(final Loader loader) {
    }
}

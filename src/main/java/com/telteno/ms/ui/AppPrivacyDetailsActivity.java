/*
 * Shows the privacy details of one app whose package, name and rating come from intent extras,
 * with an expandable list filled by an asynchronous content-provider query for that package. Only
 * one group stays expanded at a time; its position is saved across recreation and re-expanded once
 * the query result arrives. For any package other than this app, an uninstall button registers a
 * package-removal receiver on first use and launches the uninstall helper. The receiver closes the
 * screen when that package is removed and not replaced. onDestroy releases the cursor, the
 * receiver and the query handler's link to the activity.
 */
package com.telteno.ms.ui;

import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.telteno.common.PackageUtility;
import com.telteno.ms.applicationprivacy.AppPrivacyContentProviderContract;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.engine.RateAndReviewRequestManager;

import java.lang.ref.WeakReference;

public class AppPrivacyDetailsActivity extends BaseFullScreenActivity {

    /**
     * Indexed by the rating extra, so valid ratings are 0 to 3; a missing extra gives 0 and the
     * first label.
     */
    private static int[] ratingLabels = { R.string.application_privacy_safe,
        R.string.application_privacy_trusted, R.string.application_privacy_restricted,
        R.string.application_privacy_risky };
    
    private final String openedGroupKey = "privacy_details_opened_group";
    /**
     * -1 means no group is expanded.
     */
    private int openedGroup = -1;
    /**
     * Set while the expand listener collapses the previous group, so that collapse does not reset
     * openedGroup to -1.
     */
    private boolean ignoreCollapse;
    private String packageName;
    
    private QueryHandler queryHandler;
    private ExpandableListView expandableList;
    private AppPrivacyListAdapterDetails adapter;
    private PackageRemovedReceiver packageRemovedReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_application_privacy_details);
        UiHelper.lockOrientationOnSmallScreen(this);

        packageName = getIntent().getStringExtra("extra_details_package_name");
        
        Drawable icon = PackageUtility.getAppIcon(MobileSecurityApplication.getInstance(),
                packageName);
        if (icon != null) {
            ImageView iconView = (ImageView) findViewById(R.id.app_icon);
            iconView.setBackgroundDrawable(icon);
        }

        TextView appNameTextView = (TextView) findViewById(R.id.app_name);
        appNameTextView.setText(getIntent().getStringExtra(
                "extra_details_application_name"));

        ImageView appPrivacyIcon = (ImageView) findViewById(R.id.app_privacy_icon);
        int appRating = getIntent().getIntExtra("extra_details_application_rating", 0);
        ApplicationPrivacyListAdapter.applyPrivacyIcon(getResources(), appPrivacyIcon, appRating);

        expandableList = (ExpandableListView) findViewById(R.id.app_privacy_details_list);
        TextView header = (TextView) getLayoutInflater().inflate(R.layout.list_header, null);
        // A rating outside 0..3 throws here.
        header.setText(ratingLabels[appRating]);
        expandableList.addHeaderView(header);
        
        // Only the index is restored; the group itself is expanded in onQueryComplete once the
        // data exists.
        if (savedInstanceState != null) {
            openedGroup = savedInstanceState.getInt(this.openedGroupKey, -1);
        }
        
        final AppPrivacyDetailsActivity activity = this;
        // Keep only one group expanded at a time
        expandableList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int id) {
                // Expanding the group already recorded, as onQueryComplete does after recreation,
                // changes nothing.
                if (activity.openedGroup == id)
                    return;
                
                if (activity.openedGroup != -1) {
                    activity.ignoreCollapse = true;
                    activity.expandableList.collapseGroup(activity.openedGroup);
                }
                activity.openedGroup = id;
            }
        });

        expandableList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int id) {
                if (!activity.ignoreCollapse)
                    activity.openedGroup = -1;
                activity.ignoreCollapse = false;
            }
        });
        
        // INVISIBLE rather than GONE keeps the container's space in the layout for this app's own
        // package.
        if (!getPackageName().equals(packageName)) {
            View uninstallButton = findViewById(R.id.uninstall_button);
            uninstallButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Registered once, on the first click, and unregistered in onDestroy.
                    if (activity.packageRemovedReceiver == null) {
                        activity.packageRemovedReceiver = activity.new PackageRemovedReceiver();
                        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
                        // Removal broadcasts carry a package URI, and a filter without the package
                        // scheme would not match them.
                        filter.addDataScheme("package");
                        activity.registerReceiver(activity.packageRemovedReceiver, filter);
                    }
                    
                    PackageUtility.launchUninstallHelper(MobileSecurityApplication.getInstance(),
                            activity.packageName, null);
                }
            });
        } else {
            findViewById(R.id.uninstall_container).setVisibility(View.INVISIBLE);
        }

        adapter = new AppPrivacyListAdapterDetails(this);
        expandableList.setAdapter(adapter);

        // The package name is appended as a path segment to select that app's rows.
        Uri.Builder builder = AppPrivacyContentProviderContract.Ratings.detailsUri.buildUpon();
        // add filter
        builder.appendPath(packageName);

        // Built with the application context and a weak activity reference, so a pending query
        // does not hold the activity.
        queryHandler = new QueryHandler(MobileSecurityApplication.getInstance(), this);
        queryHandler.startQuery(0, null, builder.build(),
                AppPrivacyContentProviderContract.Ratings.ratingTypeColumns, null, null, null);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(this.openedGroupKey, this.openedGroup);
        super.onSaveInstanceState(outState);
    }
    
    static final class QueryHandler extends AsyncQueryHandler {

        /**
         * Cleared in onDestroy; a result arriving later finds null and closes its cursor.
         */
        final WeakReference<AppPrivacyDetailsActivity> activityRef;

        public QueryHandler(MobileSecurityApplication application,
                AppPrivacyDetailsActivity activity) {
            super(application.getContentResolver());
            activityRef = new WeakReference<AppPrivacyDetailsActivity>(activity);
        }

        @Override
        protected final void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // A null cursor has nothing to show or close.
            if (cursor == null)
                return;
            AppPrivacyDetailsActivity activity = activityRef.get();
            // No adapter will take this cursor, so it is closed here.
            if (activity == null || activity.isFinishing()) {
                cursor.close();
                return;
            }
            // The adapter takes the cursor from here on; onDestroy detaches it with
            // changeCursor(null).
            activity.adapter.setGroupCursor(cursor);
            activity.adapter.notifyDataSetChanged();
            int openedGroup = activity.openedGroup;
            // Re-expands the saved group now that its rows exist; the expand listener then sees
            // the same id and does nothing.
            if (openedGroup != -1 && !activity.expandableList.isGroupExpanded(openedGroup)) {
                activity.expandableList.expandGroup(openedGroup);
            }
        }
    }
    
    @Override
    protected void onDestroy() {
        // Cuts the handler's link first so a late query result is closed rather than delivered to
        // a destroyed activity.
        queryHandler.activityRef.clear();
        if (adapter != null) {
            adapter.changeCursor(null);
            adapter = null;
        }
        // Null when the uninstall button was never clicked or is hidden.
        if (packageRemovedReceiver != null) {
            this.unregisterReceiver(packageRemovedReceiver);
            packageRemovedReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    protected final String createDialog(String dialogId) {
        // This screen opens no dialogs.
        return null;
    }

    final class PackageRemovedReceiver extends BroadcastReceiver {
        private AppPrivacyDetailsActivity activity = AppPrivacyDetailsActivity.this;

        /*
         * (non-Javadoc)
         * @see
         * android.content.BroadcastReceiver#onReceive(android.content.Context,
         * android.content.Intent)
         */
        @Override
        public final void onReceive(Context context, Intent intent) {
            // For a package URI, the scheme-specific part is the package name.
            final String name = intent.getData().getSchemeSpecificPart();
            // EXTRA_REPLACING is true during an update, so updating the app does not close the
            // screen.
            if (name.equals(activity.packageName)
                    && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                RateAndReviewRequestManager.recordAppRemoval();
                activity.finish();
            }
        }
    }
}

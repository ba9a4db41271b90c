package com.telteno.ms.ui;

import android.database.Cursor;
import android.net.Uri;

import com.telteno.ms.applicationprivacy.AppPrivacyContentProviderContract;

/**
 * Details of one app: a group per permission category from details/{package}, and as children the
 * permissions of that category from permissions/{category}.
 */
public class AppPrivacyListAdapterDetails extends ApplicationPrivacyListAdapter {

    public AppPrivacyListAdapterDetails(AppPrivacyDetailsActivity activity) {
        super(activity,
                new String[] { "column_rating_type_string" },
                new int[] { R.id.app_privacy_group_title },
                new String[] { "column_rating_name", "column_rating_description" },
                new int[] { R.id.app_privacy_details_child_title, R.id.app_privacy_details_child_description },
                R.layout.app_privacy_group_item, R.layout.app_privacy_details_child_item);
    }

    /**
     * The provider answers from the permissions of the package queried last, which is this
     * activity's package.
     */
    @Override
    protected Cursor getChildrenCursor(Cursor groupCursor) {
        final String category = groupCursor.getString(groupCursor.getColumnIndex("column_rating_type"));
        final Uri uri = AppPrivacyContentProviderContract.Ratings.permissionsUri.buildUpon()
                .appendPath(category).build();
        return activity.getContentResolver().query(uri,
                AppPrivacyContentProviderContract.Ratings.ratingDetailColumns, null, null, null);
    }
}

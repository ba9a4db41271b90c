/*
 * Holds the public URIs and column layouts that clients use with the app privacy provider. The
 * URIs share the provider's authority, and each column array matches the row layout that the
 * provider's query builds for one kind of URI.
 */
package com.telteno.ms.applicationprivacy;

import android.net.Uri;
import android.provider.BaseColumns;

public class AppPrivacyContentProviderContract {

    /**
     * App Rating
     * 
     */
    public static final class Ratings implements BaseColumns {
        /**
         * ratingsUri and allUri are used as-is and are also the URIs the provider notifies on
         * package changes. detailsUri and permissionsUri need one more segment, a package name or
         * a category.
         */
        public static final Uri ratingsUri =
                Uri.parse("content://com.telteno.ms.connect.ms.applicationprivacy.applicationprivacyprovider/ratings");
        
        public static final Uri allUri =
                Uri.parse("content://com.telteno.ms.connect.ms.applicationprivacy.applicationprivacyprovider/all");

        public static final Uri detailsUri =
                Uri.parse("content://com.telteno.ms.connect.ms.applicationprivacy.applicationprivacyprovider/details");

        public static final Uri permissionsUri =
                Uri.parse("content://com.telteno.ms.connect.ms.applicationprivacy.applicationprivacyprovider/permissions");

        /**
         * The column order must match the row arrays built in query. In appListColumns the _ID
         * column carries the package name hash.
         */
        public static final String[] ratingColumns =
            new String[] { _ID, "column_rating" };
        public static final String[] ratingColumnsWithName =
            new String[] { _ID, "column_rating", "column_rating_string" };
        public static final String[] appListColumns =
            new String[] {_ID, "column_package_name", "column_application_name", "column_rating",
                    "column_application_permission_count"};
        public static final String[] ratingTypeColumns =
                new String[] { _ID, "column_rating_type", "column_rating_type_string" };
        public static final String[] ratingDetailColumns =
                new String[] { _ID, "column_rating_type", "column_rating_name", "column_rating_description" };
    }
}

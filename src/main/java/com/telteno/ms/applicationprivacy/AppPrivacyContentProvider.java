/*
 * Serves app privacy ratings as read-only MatrixCursors built in memory. Ratings for all installed
 * apps come from ApplicationPrivacyContentProviderUtility and are cached in ratingResult until a
 * package added, changed or removed broadcast sets dataChanged; the next query then rebuilds the
 * cache. A details/{package} query stores that package's permission lists in permissionsResult,
 * and a later permissions/{category} query reads them. So details must be queried before
 * permissions, and permissions answers for the most recent details package. Insert, update and
 * delete change nothing.
 */
package com.telteno.ms.applicationprivacy;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.telteno.ms.applicationprivacy.ApplicationPrivacyContentProviderUtility.AppPermissionsResult;
import com.telteno.ms.applicationprivacy.ApplicationPrivacyContentProviderUtility.AppRatingResult;
import com.telteno.ms.applicationprivacy.ApplicationPrivacyContentProviderUtility.RatingQueryResult;
import com.telteno.ms.engine.MobileSecurityApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

/**
 * A content provider which exposes information of app ratings.
 */
public class AppPrivacyContentProvider extends ContentProvider {

    /**
     * Written by the package receiver and read then cleared by query, both inside synchronized
     * (lock).
     */
    private volatile boolean dataChanged = false;
    private final Object lock = new Object();


    final class OnPackagesModifiedReceiver extends BroadcastReceiver {
        private AppPrivacyContentProvider provider;
        private OnPackagesModifiedReceiver() {
            provider = AppPrivacyContentProvider.this;
        }
        @Override
        public final void onReceive(Context context, Intent intent) {
            // The cache is marked stale before the package name is checked, so even a broadcast
            // that returns early forces a rebuild on the next query.
            synchronized (provider.lock) {
            	provider.dataChanged = true;
            }

            // For package: URIs the scheme-specific part is the package name, for example
            // "com.example.app".
            String packageName = intent.getData().getSchemeSpecificPart();
            if (packageName == null) {
                return;
            }
            if (!Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
                // Rates only the added or changed package, which also records a tracking event for
                // it. The returned result is not stored; the cache is rebuilt on the next query
                // through dataChanged.
                ApplicationPrivacyContentProviderUtility.queryRatings(packageName);
            }
            // Observers of the ratings and all URIs are told to re-query, and their next query
            // sees dataChanged and recomputes.
            provider.getContext().getContentResolver().notifyChange(AppPrivacyContentProviderContract.Ratings.allUri, null);
            provider.getContext().getContentResolver().notifyChange(AppPrivacyContentProviderContract.Ratings.ratingsUri, null);
        }
    }
    
    private OnPackagesModifiedReceiver packageReceiver;

    @Override
    public boolean onCreate() {
        packageReceiver = new OnPackagesModifiedReceiver();
        final IntentFilter filter = new IntentFilter();
        // Package broadcasts carry package: data URIs, so without this data scheme the filter
        // would match none of the three actions.
        filter.addDataScheme("package");
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);

        getContext().registerReceiver(packageReceiver, filter);
        return true;
    }

    
    /**
     * In these patterns "#" matches one numeric path segment and "*" matches any single segment.
     * The authority must equal the one in AppPrivacyContentProviderContract.
     */
    private static final UriMatcher uriMatcher =
            new UriMatcher(UriMatcher.NO_MATCH);

    // Used to specify identifier of overall rating counts
    private final static int URI_RATINGS = 1;
    // Used to specify identifier of all app ratings
    private final static int URI_RATINGS_ALL = 2;
    // Used to specify identifier of app ratings with a given rating type.
    // Use it as all/{ratingType}.
    private final static int URI_RATINGS_ALL_TYPE = 3;
    // Used to specify identifier of the permission categories of a given package.
    // Use it as details/{packagename}.
    private final static int URI_DETAILS = 4;
    // Used to specify identifier of the permissions of a given category.
    // Use it as permissions/{category}
    private final static int URI_PERMISSIONS = 5;
    static {
        uriMatcher.addURI(
                "com.telteno.ms.connect.ms.applicationprivacy.applicationprivacyprovider", "ratings",
                URI_RATINGS);
        uriMatcher.addURI(
                "com.telteno.ms.connect.ms.applicationprivacy.applicationprivacyprovider", "all",
                URI_RATINGS_ALL);
        uriMatcher.addURI(
                "com.telteno.ms.connect.ms.applicationprivacy.applicationprivacyprovider", "all/#",
                URI_RATINGS_ALL_TYPE);
        uriMatcher.addURI(
                "com.telteno.ms.connect.ms.applicationprivacy.applicationprivacyprovider", "details/*",
                URI_DETAILS);
        uriMatcher.addURI(
                "com.telteno.ms.connect.ms.applicationprivacy.applicationprivacyprovider", "permissions/*",
                URI_PERMISSIONS);
    }

    @Override
    public String getType(Uri uri) {
        // Each recognized URI maps to its own MIME type string; an unrecognized URI yields null.
        final int match = uriMatcher.match(uri);
        switch (match) {
        case URI_RATINGS:
            return "vnd.android.cursor.ratings/com.telteno.ms.applicationprivacy.ratings";
        case URI_RATINGS_ALL:
            return "vnd.android.cursor.dir/com.telteno.ms.applicationprivacy";
        case URI_RATINGS_ALL_TYPE:
            return "vnd.android.cursor.group/com.telteno.ms.applicationprivacy";
        case URI_DETAILS:
            return "vnd.android.cursor.item.group/com.telteno.ms.applicationprivacy";
        case URI_PERMISSIONS:
            return "vnd.android.cursor.item.permissions/com.telteno.ms.applicationprivacy";
        default:
            return null;
        }
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        // Insertion is not supported; nothing is stored.
        return null;
    }


    /**
     * ratingResult caches the all-app ratings between queries. permissionsResult holds the lists
     * from the latest successful details query.
     */
    private RatingQueryResult ratingResult = null;
    private AppPermissionsResult permissionsResult = null;

    /**
     * Queries ratings.
     * 
     * URI can be the following
     * "ratings" for rating counts (rating 0-3 and count)
     * "all" for rating total overview (ordered 3-2-1-0)
     * "all/3 or 2 or 1 or 0" for apps with the given rating (ordered by name)
     * "details/packagename" for the permission categories used by the application
     * "permissions/category" for the permissions of that category in the last queried application
     * @return cursor with the requested rows, or null.
     */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        
        // Checking and clearing under the lock means a broadcast that arrives afterwards sets the
        // flag again, and the following query picks it up.
        synchronized (lock) {
            if (dataChanged) {
                dataChanged = false;
                ratingResult = null;
            }
        }
        
        if (ratingResult == null) {
            ratingResult = ApplicationPrivacyContentProviderUtility.queryAllRatings();
        }
        // For "all/2" the segments are ["all", "2"], so args.get(1) is the parameter after the
        // first segment.
        final List<String> args = uri.getPathSegments();
        MatrixCursor matrixCursor = null;

        switch (uriMatcher.match(uri)) {
        case URI_RATINGS:
        	matrixCursor = new MatrixCursor(AppPrivacyContentProviderContract.Ratings.ratingColumns);
            // One row per rating value 0 to 3. The rating is both the _ID and the key into counts.
            matrixCursor.addRow(new Integer[]{ 0, ratingResult.counts[0] });
            matrixCursor.addRow(new Integer[]{ 1, ratingResult.counts[1] });
            matrixCursor.addRow(new Integer[]{ 2, ratingResult.counts[2] });
            matrixCursor.addRow(new Integer[]{ 3, ratingResult.counts[3] });
            break;
        case URI_RATINGS_ALL:
            matrixCursor = new MatrixCursor(AppPrivacyContentProviderContract.Ratings.ratingColumnsWithName);
        	Resources resources = MobileSecurityApplication.getInstance().getResources();
            // Ordered from the highest rating down. For example, row _ID 0 carries rating 3 and a
            // title formatted with counts[3].
            matrixCursor.addRow(new Object[]{ 0, 3, resources.getString(R.string.rating_max_title, ratingResult.counts[3]) });
            matrixCursor.addRow(new Object[]{ 1, 2, resources.getString(R.string.rating_no_title, ratingResult.counts[2]) });
            matrixCursor.addRow(new Object[]{ 2, 1, resources.getString(R.string.rating_basic_title, ratingResult.counts[1]) });
            matrixCursor.addRow(new Object[]{ 3, 0, resources.getString(R.string.rating_trusted_title, ratingResult.counts[0]) });
        	break;
        case URI_RATINGS_ALL_TYPE:
            args.size();
            // The "#" pattern guarantees digits here. "all/2" lists apps rated 2, and a number
            // above 3 matches no app, which gives an empty cursor.
            matrixCursor = queryRatingsByType(Integer.parseInt(args.get(1)));                
        	break;
        case URI_DETAILS:
            args.size();
            // An unknown package gives null, which leaves matrixCursor null so the query returns
            // null. Otherwise the result is kept for later permissions queries.
            permissionsResult = ApplicationPrivacyContentProviderUtility.getAppPermissions(args.get(1));
            if (permissionsResult == null) {
            	break;
            }
            // The index advances only for categories that have permissions, so _IDs stay
            // contiguous. An app with only location and other permissions gets rows 0 and 1. The
            // key strings in the second column are the categories queryCategoryApps accepts.
            int index = 0;
            matrixCursor = new MatrixCursor(AppPrivacyContentProviderContract.Ratings.ratingTypeColumns);
            resources = MobileSecurityApplication.getInstance().getResources();
            if (permissionsResult.smsList.size() > 0) {
                matrixCursor.addRow(new Object[] { index++, "rating_cat_reads_messages", resources.getText(R.string.rating_cat_reads_messages) });
            }
            if (permissionsResult.locationList.size() > 0) {
                matrixCursor.addRow(new Object[] { index++, "rating_cat_knows_location", resources.getText(R.string.rating_cat_knows_location) });
            }
            if (permissionsResult.sensorList.size() > 0) {
                matrixCursor.addRow(new Object[] { index++, "rating_cat_sees_and_listens", resources.getText(R.string.rating_cat_sees_and_listens) });
            }
            if (permissionsResult.otherList.size() > 0) {
                matrixCursor.addRow(new Object[] { index, "rating_other", resources.getText(R.string.rating_other) });
            }
            break;
        case URI_PERMISSIONS:
        	args.size();
        	matrixCursor = queryCategoryApps(args.get(1));
        	break;
        // An unmatched URI leaves matrixCursor null, so the query returns null.
        default:
        	new StringBuilder("Unrecognized query URI").append(uri);
        	break;
        }
        if (matrixCursor != null) {
            // Registering the query URI lets the receiver's notifyChange calls reach cursors
            // opened on the ratings and all URIs.
            matrixCursor.setNotificationUri(
                getContext().getContentResolver(), uri);
        }

        return matrixCursor;
    }
    
    /**
     * Selects the cached apps with the given rating and sorts them by application name with case
     * ignored by lowercasing. The cast is needed because RatingQueryResult keeps a raw HashSet.
     */
    private MatrixCursor queryRatingsByType(int ratingType) {
        final List<AppRatingResult> result = new ArrayList<AppRatingResult>();
        for (AppRatingResult ret : (HashSet<AppRatingResult>) ratingResult.results) {
            if (ret.rating == ratingType) {
                result.add(ret);
            }
        }

        Collections.sort(result, new Comparator<Object>() {
            @Override
            public int compare(Object object1, Object object2) {
                AppRatingResult o1 = (AppRatingResult) object1;
                AppRatingResult o2 = (AppRatingResult) object2;
                return o1.applicationName.toLowerCase().compareTo(
                        o2.applicationName.toLowerCase());
            }
        });

        final MatrixCursor matrixCursor = new MatrixCursor(
                AppPrivacyContentProviderContract.Ratings.appListColumns);
        for (AppRatingResult ret : result) {
            // The package name hash fills the _ID column, then come the package name, label,
            // rating and requested permission count.
            matrixCursor.addRow(new Object[] { ret.packageHash, ret.packageName,
                    ret.applicationName, ret.rating, ret.permissionCount });
        }
        return matrixCursor;
    }

    private MatrixCursor queryCategoryApps(String category) {
        // Returns null until a details query has found a package.
        if (permissionsResult == null) {
            return null;
        }
        List<String> perms = null;
        MatrixCursor matrixCursor = new MatrixCursor(AppPrivacyContentProviderContract.Ratings.ratingDetailColumns);
        int i = 0;
        // A category string other than these four leaves perms null and returns a cursor with the
        // columns but no rows.
        if (category.equals("rating_cat_reads_messages")) {
            perms = permissionsResult.smsList;
        } else if (category.equals("rating_cat_knows_location")) {
            perms = permissionsResult.locationList;
        } else if (category.equals("rating_cat_sees_and_listens")) {
            perms = permissionsResult.sensorList;
        } else if (category.equals("rating_other")) {
            perms = permissionsResult.otherList;
        }
        if (perms != null) {
            final PackageManager pm = getContext().getPackageManager();
            for (String p : perms) {
                String[] pair = describePermission(pm, p);
                matrixCursor.addRow(new Object [] { i++, category, pair[0], pair[1] });
            }
        }
        return matrixCursor;
    }
    
    /**
     * Returns a title and description pair for one permission name, with fallbacks when the system
     * has no information about it.
     */
    private String[] describePermission(PackageManager pm, String name) {
        String title = null;
        String description = null;
        try {
            PermissionInfo info = pm.getPermissionInfo(name, 0);
            title = info.loadLabel(pm).toString();
            // An unknown permission throws NameNotFoundException, and a null description makes
            // toString throw. Either exception is swallowed, and any title already loaded is kept.
            description = info.loadDescription(pm).toString();
        } catch (Exception e) {
        }

        if (description == null) {
            description = getContext().getResources().getString(R.string.permission_unknown_description);
        }
        
        // Strips the platform prefix for display. "android.permission.CAMERA" with label "take
        // pictures" becomes "CAMERA - take pictures". A missing label, or one equal to "camera"
        // ignoring case, gives just "CAMERA".
        String s = name;
        if (s.startsWith("android.permission.")) {
            s = s.substring("android.permission.".length());
        }
        if (title == null || title.length() == 0 || title.equalsIgnoreCase(s)) {
            title = s;
        } else {
            title = s + " - " + title;
        }

        return new String[] { title, description };
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletion is not supported; it always reports zero rows affected.
        return 0;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates are not supported; it always reports zero rows affected.
        return 0;
    }
}

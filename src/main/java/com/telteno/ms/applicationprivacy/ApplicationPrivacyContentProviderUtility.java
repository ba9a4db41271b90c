/*
 * Rates installed apps by the sensitive permissions they request. Three fixed sets cover
 * messaging, location and camera or audio. An app's rating is how many of these sets it touches,
 * from 0 to 3. queryRatings scans installed packages, skipping system, updated system and this
 * app's own package, and records a tracking event for each app it rates. getAppPermissions sorts
 * one package's requested permissions into four category lists. Both use evaluatePackage, which
 * fills the lists only when they are non-null.
 */
package com.telteno.ms.applicationprivacy;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.tracking.TrackingHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public final class ApplicationPrivacyContentProviderUtility {

    /**
     * A permission is checked against the messaging set, then location, then sensor, and only
     * otherwise counts as "other". So each requested permission lands in exactly one list.
     */
    private static HashSet smsPermissions = new HashSet(Arrays.asList(new String[] {
        "android.permission.READ_SMS", "android.permission.RECEIVE_SMS", "android.permission.RECEIVE_MMS",
        "android.permission.READ_SOCIAL_STREAM"}));

    private static HashSet locationPermissions = new HashSet(Arrays.asList(new String[] {
        "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION",
        "android.permission.ACCESS_LOCATION_EXTRA_COMMANDS" }));

    private static HashSet sensorPermissions = new HashSet(Arrays.asList(new String[] {
        "android.permission.RECORD_AUDIO", "android.permission.CAMERA" }));

    /**
     * Query all installed apps rating.
     * 
     * @return rating results and rating counts of installed apps
     */
    static RatingQueryResult queryAllRatings() {
        return queryRatings(null);
    }

    /**
     * Query the rating of each installed app. System apps and this app are
     * skipped.
     * 
     * @param packageName
     *            If specified, only the corresponding package is queried. null
     *            for querying all packages installed in the system.
     * @return rating results and rating counts of installed apps
     */
    static RatingQueryResult queryRatings(final String packageName) {
        final String ourPackageName = MobileSecurityApplication.getInstance().getPackageName();
        final PackageManager pm = MobileSecurityApplication.getInstance().getPackageManager();
        // GET_PERMISSIONS is needed so that requestedPermissions is filled in for each package.
        final List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS);
        final HashSet<AppRatingResult> results = new HashSet<AppRatingResult>();
        // Indexed by rating. Three booleans sum to at most 3, so the index stays within 0 to 3.
        final int[] counts = new int[] { 0, 0, 0, 0 };
        for (final PackageInfo packageInfo : packages) {
            // Both preinstalled system apps and updated system apps count as system packages and
            // are left unrated.
            final boolean systemPackage = (packageInfo.applicationInfo.flags & (ApplicationInfo.FLAG_UPDATED_SYSTEM_APP | ApplicationInfo.FLAG_SYSTEM)) != 0;
            final boolean ignore = systemPackage
                    || packageInfo.packageName.equals(ourPackageName)
                    || (packageName != null && !packageInfo.packageName.equals(packageName));
            if (!ignore) {
                final ApplicationRatingResult evaluation = evaluatePackage(packageInfo, null, null, null, null);
                // An app requesting READ_SMS and CAMERA but no location permission gets 1 + 0 + 1
                // = 2.
                final int rating = (evaluation.hasSmsPermission ? 1 : 0) +
                        (evaluation.hasLocationPermission ? 1 : 0) +
                        (evaluation.hasSensorPermission ? 1: 0);
                final String applicationName = pm
                        .getApplicationLabel(packageInfo.applicationInfo).toString();
                final String name = packageInfo.packageName;
                // Records a tracking event with the package name and its rating for every app
                // rated, including single-package queries.
                TrackingHelper.getInstance().trackEvent(33,
                        name, rating);
                counts[rating]++;
                // The name's hashCode becomes packageHash, which keeps AppRatingResult's hashCode
                // consistent with its name-based equals.
                results.add(new AppRatingResult(
                        name.hashCode(), name, applicationName, rating, evaluation.requestedCount));
                // In a single-package query, the loop stops after the first rated match. A package
                // that is missing or ignored yields an empty set and all-zero counts.
                if (packageName != null) {
                    break;
                }
            }
        }
        return new RatingQueryResult(results, counts);
    }

    /**
     * Sorts the permissions requested by the given package into categories.
     * 
     * @return null if the package is not found
     */
    static AppPermissionsResult getAppPermissions(final String packageName) {
        final MobileSecurityApplication application = MobileSecurityApplication.getInstance();
        try {
            final PackageInfo info = application.getPackageManager().getPackageInfo(
                    packageName, PackageManager.GET_PERMISSIONS);

            final ArrayList smsList = new ArrayList();
            final ArrayList locationList = new ArrayList();
            final ArrayList sensorList = new ArrayList();
            final ArrayList otherList = new ArrayList();

            evaluatePackage(info, smsList, locationList, sensorList, otherList);

            return new AppPermissionsResult(smsList, locationList, sensorList, otherList);
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package name prints the stack trace and falls through to return null.
            e.printStackTrace();
        }
        return null;
    }

    private static ApplicationRatingResult evaluatePackage(final PackageInfo info, final ArrayList smsList, final ArrayList locationList
            , final ArrayList sensorList, final ArrayList otherList) {
        boolean hasSmsPermission = false;
        boolean hasLocationPermission = false;
        boolean hasSensorPermission = false;
        int requestedCount = 0;
        // A package that requests nothing has null requestedPermissions, which leaves the count at
        // 0 and all flags false.
        if (info.requestedPermissions != null) {
            // requestedCount is the length of the array, so any repeated entry is counted each
            // time.
            requestedCount = info.requestedPermissions.length;
            List<String> requested = Arrays.asList(info.requestedPermissions);
            for (String permisison : requested) {
                if (smsPermissions.contains(permisison)) {
                    hasSmsPermission = true;
                    if (smsList != null) {
                        smsList.add(permisison);
                    }
                } else if (locationPermissions.contains(permisison)) {
                    hasLocationPermission = true;
                    if (locationList != null) {
                        locationList.add(permisison);
                    }
                } else if (sensorPermissions.contains(permisison)) {
                    hasSensorPermission = true;
                    if (sensorList != null) {
                        sensorList.add(permisison);
                    }
                } else {
                    if (otherList != null) {
                        otherList.add(permisison);
                    }
                }
            }
        }
        return new ApplicationRatingResult(hasSmsPermission, hasLocationPermission,
                hasSensorPermission, requestedCount);
    }

    /**
     * Carries evaluatePackage's three category flags and the requested permission count, which
     * queryRatings combines into a rating.
     */
    static class ApplicationRatingResult {
        boolean hasSmsPermission = false;
        boolean hasLocationPermission = false;
        boolean hasSensorPermission = false;
        int requestedCount;

        public ApplicationRatingResult(boolean hasSmsPermission, boolean hasLocationPermission,
                boolean hasSensorPermission, int requestedCount) {
            this.hasSmsPermission = hasSmsPermission;
            this.hasLocationPermission = hasLocationPermission;
            this.hasSensorPermission = hasSensorPermission;
            this.requestedCount = requestedCount;
        }
    }

    static class AppRatingResult {
        String packageName;
        String applicationName;
        int rating;
        int packageHash;
        int permissionCount;

        AppRatingResult(int packageHash, String packageName, String applicationName, int rating, int permissionCount) {
            this.packageName = packageName;
            this.applicationName = applicationName;
            this.rating = rating;
            this.packageHash = packageHash;
            this.permissionCount = permissionCount;
        }

        /**
         * Equality compares only packageName, and the hash is packageHash. Because queryRatings
         * sets packageHash to the name's hashCode, the results set holds at most one entry per
         * package.
         */
        @Override
        public int hashCode() {
            return packageHash;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            AppRatingResult other = (AppRatingResult) obj;
            if (packageName == null) {
                if (other.packageName != null)
                    return false;
            } else if (!packageName.equals(other.packageName))
                return false;
            return true;
        }
    }


    /**
     * The four category lists from one package's requested permissions, read by the provider's
     * details and permissions queries.
     */
    static class AppPermissionsResult {
        ArrayList smsList;
        ArrayList locationList;
        ArrayList sensorList;
        ArrayList otherList;
        public AppPermissionsResult(ArrayList smsList, ArrayList locationList, ArrayList sensorList,
                ArrayList otherList) {
            this.smsList = smsList;
            this.locationList = locationList;
            this.sensorList = sensorList;
            this.otherList = otherList;
        }
    }

    /**
     * results holds AppRatingResult entries. counts[r] is the number of them whose rating is r.
     */
    static class RatingQueryResult {
        HashSet results;
        final int[] counts;

        public RatingQueryResult(HashSet results, int[] counts) {
            this.results = results;
            this.counts = counts;
        }
    }
}

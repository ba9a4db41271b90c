package com.telteno.ms.applicationprivacy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;

import com.telteno.ms.applicationprivacy.AppPrivacyContentProviderContract.Ratings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrivacyRatingTest {

    private ContentResolver resolver;

    static void install(String packageName, int flags, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.requestedPermissions = permissions;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = packageName;
        info.applicationInfo.flags = flags;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private List<String> column(Uri uri, String column) {
        List<String> values = new ArrayList<String>();
        Cursor c = resolver.query(uri, null, null, null, null);
        while (c.moveToNext()) {
            values.add(c.getString(c.getColumnIndex(column)));
        }
        c.close();
        return values;
    }

    @Before
    public void setUp() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        install("test.none", 0, "android.permission.INTERNET");
        install("test.one", 0, "android.permission.CAMERA", "android.permission.RECORD_AUDIO");
        install("test.two", 0, "android.permission.RECEIVE_SMS", "android.permission.ACCESS_COARSE_LOCATION");
        install("test.all", 0, "android.permission.READ_SMS", "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.CAMERA", "android.permission.INTERNET");
        install("test.system", ApplicationInfo.FLAG_SYSTEM, "android.permission.READ_SMS");
        install("test.updated", ApplicationInfo.FLAG_UPDATED_SYSTEM_APP, "android.permission.CAMERA");
    }

    @Test
    public void ratingCountsTheSensitiveGroupsAndSkipsSystemApps() {
        // one row per rating 0..3 with its app count; system and updated system apps are not rated
        assertEquals(java.util.Arrays.asList("1", "1", "1", "1"), column(Ratings.ratingsUri, "column_rating"));
        assertEquals(java.util.Arrays.asList("test.all"),
                column(Uri.withAppendedPath(Ratings.allUri, "3"), "column_package_name"));
        assertEquals(java.util.Arrays.asList("test.one"),
                column(Uri.withAppendedPath(Ratings.allUri, "1"), "column_package_name"));
        assertEquals(java.util.Arrays.asList("test.none"),
                column(Uri.withAppendedPath(Ratings.allUri, "0"), "column_package_name"));
    }

    @Test
    public void detailsSortEachPermissionIntoOneGroup() {
        assertEquals(java.util.Arrays.asList("rating_cat_reads_messages", "rating_cat_knows_location",
                "rating_cat_sees_and_listens", "rating_other"),
                column(Uri.withAppendedPath(Ratings.detailsUri, "test.all"), "column_rating_type"));
        List<String> sensors = column(Uri.withAppendedPath(Ratings.permissionsUri, "rating_cat_sees_and_listens"),
                "column_rating_name");
        assertEquals(1, sensors.size());
        assertEquals("CAMERA", sensors.get(0).split(" ")[0]);
        assertEquals(java.util.Arrays.asList("rating_other"),
                column(Uri.withAppendedPath(Ratings.detailsUri, "test.none"), "column_rating_type"));
    }
}

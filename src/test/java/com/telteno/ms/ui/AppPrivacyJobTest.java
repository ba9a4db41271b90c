package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.telteno.common.PackageUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppPrivacyJobTest {

    private static void install(String packageName, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.requestedPermissions = permissions;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Lets the provider queries finish on their worker thread and deliver on the main thread. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void pageListsAppsByRatingAndDetailsOfferUninstall() throws Exception {
        install("test.none");
        install("test.all", "android.permission.READ_SMS", "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.CAMERA");

        // the page: one group per rating, highest first, each holding its apps
        ActivityController<android.support.v4.app.FragmentActivity> host =
                Robolectric.buildActivity(android.support.v4.app.FragmentActivity.class).setup();
        AppPrivacyFragment page = new AppPrivacyFragment();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commit();
        host.get().getSupportFragmentManager().executePendingTransactions();
        settle();
        ExpandableListView list = (ExpandableListView) page.getView().findViewById(R.id.app_privacy_list);
        ExpandableListAdapter groups = list.getExpandableListAdapter();
        assertEquals(4, groups.getGroupCount());
        assertEquals(1, groups.getChildrenCount(0));
        assertEquals(1, groups.getChildrenCount(3));
        page.onChildClick(list, null, 0, 0, 0);
        Intent details = shadowOf(host.get()).getNextStartedActivity();
        assertEquals(AppPrivacyDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("test.all", details.getStringExtra("extra_details_package_name"));
        assertEquals(3, details.getIntExtra("extra_details_application_rating", -1));

        // the details: the app's permissions by group, and uninstall hands the package on
        AppPrivacyDetailsActivity screen = Robolectric.buildActivity(AppPrivacyDetailsActivity.class, details)
                .setup().get();
        settle();
        ExpandableListView groupsOfApp = (ExpandableListView) screen.findViewById(R.id.app_privacy_details_list);
        assertEquals(3, groupsOfApp.getExpandableListAdapter().getGroupCount());
        screen.findViewById(R.id.uninstall_button).performClick();
        Intent uninstall = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PackageUtility.UninstallHelperActivity.class.getName(), uninstall.getComponent().getClassName());
        assertEquals("test.all", uninstall.getStringExtra("package.name"));
    }
}

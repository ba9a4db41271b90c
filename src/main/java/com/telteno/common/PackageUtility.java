package com.telteno.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.telteno.antitheft.DeviceAdministrator;
import com.telteno.antivirus.InfectionManager;
import com.telteno.core.RuntimeEngine;
import com.telteno.core.feature.Feature;
import com.telteno.ms.browserhistory.SafeBrowsingService;
import com.telteno.ms.ui.UiHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Helper functions for package related data.
 */
public class PackageUtility {

	// Package uninstall syncing

	public interface IAppRemovalStatusListener {
		void onRemovalResult(int resultCode);
	}

	private static volatile boolean adminRemovalRequested;
	private static volatile boolean removalInProgress;

	private static Map<String, WeakReference<IAppRemovalStatusListener>> removalListeners = Collections.synchronizedMap(new HashMap<String, WeakReference<IAppRemovalStatusListener>>(3));

	public static void requestAdminRemoval() {
		adminRemovalRequested = true;
	}

	public static boolean isAdminRemovalRequested() {
		return adminRemovalRequested;
	}

	/**
	 * Uninstall operation is in progress
	 *
	 * @return false when operation is not active or cancelled or is completed
	 */
	public static boolean isRemovalInProgress() {
		return removalInProgress;
	}


	/**
	 * Get icon drawable of the application that install the given package
	 *
	 * @param context
	 * @param packageName
	 * @return icon drawable or null if the app is not installed
	 */
	public static Drawable getAppIcon(ContextWrapper context, String packageName) {
		PackageManager packageManager = context.getPackageManager();
		Drawable drawable = null;
		try {
			drawable = packageManager.getApplicationIcon(packageName);
		} catch (Exception e) {
		}

		return drawable;
	}

	/**
	 * Retrieves the application version from manifest file.
	 *
	 * @param context
	 * @return Empty string if unsuccsessful
	 */
	public static String getVersionName(Context context) {
		String name = "";
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);

			name = pi.versionName;

		} catch (NameNotFoundException e) {
			// not likely as it means the own package is not found
		}

		return name;
	}

	/** Version name and version code together, e.g. "2.1.0.1042", so every build has its own. */
	public static String getCumulativeVersionName(Context context) {
		return getVersionName(context) + "." + getVersionCode(context);
	}

	/**
	 * Retrieves the application version code from manifest file.
	 *
	 * @param context
	 * @return -1 if unsuccsessful
	 */
	public static int getVersionCode(Context context) {
		int versionCode = -1;
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);

			versionCode = pi.versionCode;

		} catch (NameNotFoundException e) {
			// not likely as it means the own package is not found
		}

		return versionCode;
	}

	/**
	 * Opens the store listing for currently running application.
	 *
	 * @param context Context used for opening and application
	 */
	public static void openStoreListing(FragmentActivity context) {
		openStoreListingWithTracking(context, context.getPackageName(), null, null, null);
	}

	/**
	 * Opens the store listing for the given application package name.
	 * Also adds tracking info to the store link.
	 *
	 * @param context     Context used for opening and application
	 * @param packageName package name which's listing should be opened
	 * @param source      utm_source value for the link report. Use null if nothing.
	 * @param campaign    utm_campaign value for the link report. Use null if nothing.
	 * @param medium      utm_medium value for the link report. Use null if nothing.
	 */
	public static void openStoreListingWithTracking(FragmentActivity context, String packageName, String source, String campaign, String medium) {
		// Store link format string resource
		Uri uri = Uri.parse(context.getString(R.string.store_listing_url_fmt, packageName));

		// Add optional tracking details
		if (source != null) {
			uri = uri.buildUpon().appendQueryParameter("utm_source", source).build();
		}
		if (campaign != null) {
			uri = uri.buildUpon().appendQueryParameter("utm_campaign", campaign).build();
		}
		if (medium != null) {
			uri = uri.buildUpon().appendQueryParameter("utm_medium", medium).build();
		}

		Intent gotoMarket = new Intent(Intent.ACTION_VIEW, uri);

		gotoMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try {
			context.startActivity(gotoMarket);
		} catch (ActivityNotFoundException e) {
		}
	}


	// UNINSTALL HELPER
	/**
	 * Starts uninstallation operation for own package, removing device admin first.
	 *
	 * @param context target context
	 */
	public static void startUninstall(Context context) {
		adminRemovalRequested = true;
		launchUninstallHelper(context, context.getPackageName(), null);
	}

	/**
	 * Starts process to unistall package.
	 * The manager can be null if there is no need to know the actual
	 * result code of the uninstall procedure.
	 * See @UninstallHelperActivity.onDestroy()
	 * @param targetContext Context where to start the process
	 * @param packageName   package to uninstall
	 * @param manager       receives the removal result, may be null
	 */
	public static void launchUninstallHelper(Context targetContext, String packageName, InfectionManager manager) {
		if (manager != null) {
			synchronized (removalListeners) {
				WeakReference<IAppRemovalStatusListener> ref = new WeakReference<IAppRemovalStatusListener>(manager);
				removalListeners.put(packageName, ref);
			}
		}

		Intent intent = new Intent(targetContext, UninstallHelperActivity.class);
		intent.setAction(Intent.ACTION_DELETE);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		intent.putExtra("package.name", packageName);
		targetContext.startActivity(intent);
	}

	public static class UninstallHelperActivity extends Activity {

		private final int adminReactivateRequestCode = 34001;
		private final int uninstallRequestCode = 34002;
		private final int adminUninstallRequestCode = 34003;

		private int resultCode;
		private String packageToRemove;

		private volatile boolean adminWasActive;

		/**
		 * This scheme supports PACKAGE related intents (DELETE, INSTALL)
		 */
		private String uriScheme = "package";

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			packageToRemove = null;
			super.onCreate(savedInstanceState);

			Intent intent = getIntent();
			UiHelper.setOrientationForConfiguration(this);
			if (intent != null && intent.getAction().equals(Intent.ACTION_DELETE)) {

				Uri packageUri = Uri.fromParts(uriScheme, intent.getStringExtra("package.name"), null);
				Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
				uninstallIntent.setData(packageUri);
				uninstallIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				// Results should be received when removal finishes
				uninstallIntent.putExtra(Intent.EXTRA_RETURN_RESULT, true);

				if (adminRemovalRequested) {
					// App has been admin, so request has to be given twice. This is first removal call, then we forward to another.
					Guardian.getInstance().stopGuardian();
					adminWasActive = DeviceAdministrator.getInstance().isAdminActiveAndValid();
					if (adminWasActive) {
						// Remove our admin so that uninstall is not blocked by OS security
						DeviceAdministrator administrator = DeviceAdministrator.getInstance();
						try {
							administrator.policyManager.removeActiveAdmin(administrator.adminComponent);
						} catch (SecurityException e) {
						}
					}
					startActivityForResult(uninstallIntent, adminUninstallRequestCode);
				} else {
					removalInProgress = true;
					packageToRemove = intent.getStringExtra("package.name");

					startActivityForResult(uninstallIntent, uninstallRequestCode);
				}

				setIntent(null);
			} else {
				finish();
			}
		}

		@Override
		protected void onDestroy() {
			removalInProgress = false;
			adminRemovalRequested = false;

			if (!TextUtils.isEmpty(packageToRemove)) {
				synchronized (removalListeners) {
					WeakReference<IAppRemovalStatusListener> reference = removalListeners.remove(packageToRemove);
					if (reference != null) {
						IAppRemovalStatusListener listener = reference.get();
						if (listener != null) {
							listener.onRemovalResult(resultCode);
						}
					}
				}
			}
			super.onDestroy();
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			if (requestCode == adminReactivateRequestCode && resultCode == RESULT_CANCELED) {
				// Admin activation has been cancelled, meaning that feature cannot be used until activation is reattempted.
				if (DeviceInformation.getSdkVersion() < Build.VERSION_CODES.JELLY_BEAN) {
					RuntimeEngine.getInstance().postFeatureChange(Feature.ANTI_THEFT.ordinal(), false);
				}

				if (DeviceInformation.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN) {
					RuntimeEngine.getInstance().postFeatureChange(Feature.PARENTAL_CONTROL.ordinal(), false);
				}
			} else if (requestCode == uninstallRequestCode) {
				// save returned result, will be dispatched, when removal process is finished.
				this.resultCode = resultCode;
			} else if (requestCode == adminUninstallRequestCode) {
				// admin uninstall was first, now continue with requesting actual removal.
				Guardian.getInstance().startGuardian(getApplicationContext());
				if (adminWasActive) {
					adminWasActive = false;
					DeviceAdministrator.getInstance().requestAdminActivation(this, adminReactivateRequestCode, false, 0);
					// Stay open until the reactivation result arrives; none comes while the admin is still active
					if (!DeviceAdministrator.getInstance().isAdminActiveAndValid())
						return;
				}
			}

			finish();
		}
	}

	// ============= General package stuff ===================

	/**
	 * Get package names of all known alternative browsers.
	 *
	 * @param context
	 * @return List of packages names
	 */
	public static ArrayList<String> getInstalledBrowserPackages(ContextWrapper context, boolean AppOpsCheck) {
		ArrayList<String> browsers = new ArrayList<String>();

		// Include this browser only if asked
		if (AppOpsCheck && DeviceInformation.isPackageEnabled(context, "mobi.mgeek.TunnyBrowser")) {
			browsers.add("mobi.mgeek.TunnyBrowser");
		}
		if (DeviceInformation.isPackageEnabled(context, "com.android.chrome")) {
			browsers.add("com.android.chrome");
		}

		String defaultBrowser = getDefaultBrowserPackage(context);
		if (defaultBrowser != null) {
			browsers.add(defaultBrowser);
		}

		return browsers;
	}

	/**
	 * Get package names of all known alternative browsers.
	 *
	 * @return List of packages names
	 */
	public static ArrayList<String> getAllBrowserPackages(SafeBrowsingService context) {
		return getInstalledBrowserPackages(context, false);
	}

	/**
	 * Retrieve default app url handler package name
	 *
	 * @return package name
	 */
	public static String getDefaultBrowserPackage(Context context) {

		if (DeviceInformation.isPackageEnabled(context, "com.sec.android.app.sbrowser")) {
			// Samsung default browser
			return "com.sec.android.app.sbrowser";
		}

		if (DeviceInformation.isPackageEnabled(context, "com.google.android.browser")) {
			return "com.google.android.browser";
		}

		if (DeviceInformation.isPackageEnabled(context, "com.android.browser")) {
			return "com.android.browser";
		}

		return null;
	}
}

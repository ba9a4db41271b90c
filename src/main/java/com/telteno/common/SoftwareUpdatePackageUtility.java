/*
 * Manages a downloaded update package whose path is stored in ApplicationSettings:
 * isNewerPackageAvailable validates and prunes it, and launchInstaller hands the file to
 * InstallHelperActivity. That activity runs the system package installer and, once installation
 * ends or fails, clears the static installInProgress flag and deletes the package through
 * deleteUpdatePackage. The flag keeps a second launchInstaller call from starting another install
 * while one is under way, and onDestroy clears it when the activity goes away.
 */
package com.telteno.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.ui.UpdateHelperActivity;

import java.io.File;

public class SoftwareUpdatePackageUtility {
	public static String getUpdatePackagePath() {
		return ApplicationSettings.getInstance().getSoftwareUpdatePath();
	}

	/**
	 * A downloaded package is kept only when its length equals getSoftwareSize() and
	 * allow_update_package is false. It must also be strictly newer than the installed version
	 * name. Any other file at the stored path is deleted and the path reset to "". With a null
	 * ctx, any existing package is deleted.
	 */
	public static boolean isNewerPackageAvailable(ContextWrapper ctx) {
		boolean downloadedPackageAvailable = false;
		boolean isApkAndNonEvaluation = false;
		// Size and version of the advertised update are read even when ctx is null; only the
		// checks below depend on ctx.
		FsmsUpdateInformation updateInformation = FsmsUpdateInformation.getInstance(ctx);

		int updateSize = updateInformation.getSoftwareSize();
		Version updateVersion = Version.parse(updateInformation.getSoftwareVersion()); // update version
		if (ctx != null) {

			String updatePackage = ApplicationSettings.getInstance().getSoftwareUpdatePath();

			if (!updatePackage.equals("")) {
				File f = new File(updatePackage);

				if (f.exists() && f.isFile()) {
					// A file with the expected byte count passes, e.g. updateSize 1000 and a
					// 1000-byte file; a 999-byte file is deleted at once and the stored path
					// cleared.
					if (f.length() == updateSize && !BuildConfiguration.getInstance().resources.getBoolean(R.bool.allow_update_package)) {
						isApkAndNonEvaluation = true;
					} else {
						File ff = new File(ApplicationSettings.getInstance().getSoftwareUpdatePath());
						ff.delete();
						ApplicationSettings.getInstance().setSoftwareUpdatePath("");
					}
				}
			}

			if (isApkAndNonEvaluation) {
				String currVersionCode = PackageUtility.getVersionName(ctx);
				Version currVersion = Version.parse(currVersionCode); // current version
				// Only a strictly greater update version sets the result; an equal version leaves
				// it false, and the second pass deletes the file.
				if (updateVersion.compareTo(currVersion) > 0) {
					downloadedPackageAvailable = true;
				}
			}

		}

		boolean packageExists = false;

		// The path is read again because the block above may have cleared it.
		String updatePackage = ApplicationSettings.getInstance().getSoftwareUpdatePath();

		if (!updatePackage.equals("")) {
			File f = new File(updatePackage);

			if (f.exists() && f.isFile()) {
				packageExists = true;
			}
		}

		// A package that did not qualify is deleted here and its stored path cleared.
		if (packageExists && !downloadedPackageAvailable) {
			File ff = new File(ApplicationSettings.getInstance().getSoftwareUpdatePath());
			ff.delete();
			ApplicationSettings.getInstance().setSoftwareUpdatePath("");
		}

		return downloadedPackageAvailable;
	}

	public static boolean isNonMarketInstallAllowed(SoftwareUpdatePackageUtility.InstallHelperActivity activity) {
		// Reads the unknown-sources setting, counting a missing value as 0, meaning not allowed.
		int value = Settings.Secure.getInt(activity.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0);
		return (value > 0);
	}

	public static boolean isValidPackageFile(Uri packageUri) {
		// Accepts only a non-null Uri whose path names an existing regular file with a non-empty
		// name.
		if (packageUri == null)
			return false;

		String packagePath = packageUri.getPath();
		if (packagePath == null)
			return false;

		File file = new File(packagePath);
		if (!file.exists() || !file.isFile())
			return false;

		if (file.getName().length() <= 0)
			return false;

		return true;
	}

	public static void deleteUpdatePackage() {
		File updatePackage = new File(ApplicationSettings.getInstance().getSoftwareUpdatePath());
		updatePackage.delete();
		ApplicationSettings.getInstance().setSoftwareUpdatePath("");
	}

	public static void launchInstaller(UpdateHelperActivity activity, String packageFile) {
		// A second call while the flag is set does nothing; InstallHelperActivity clears it when
		// it finishes or is destroyed.
		if (!InstallHelperActivity.installInProgress) {
			InstallHelperActivity.installInProgress = true;

			Uri.Builder builder = new Uri.Builder();
			// appendEncodedPath takes packageFile as given without further escaping, giving a
			// file: Uri for the helper activity.
			Uri packageUri = builder.scheme("file").appendEncodedPath(packageFile).build();
			Intent intent = new Intent(activity, InstallHelperActivity.class);
			intent.setData(packageUri);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
		}
	}

	public static boolean isInstallInProgress() {
		return InstallHelperActivity.installInProgress;
	}

	public static class InstallHelperActivity extends Activity {
		/**
		 * Static so launchInstaller and isInstallInProgress see it across activity instances;
		 * volatile for reads from other threads.
		 */
		private static volatile boolean installInProgress = false;

		/**
		 * Unknown-sources state seen at creation, used in onActivityResult to detect that the user
		 * enabled it meanwhile.
		 */
		private volatile boolean nonMarketAllowed = false;
		/**
		 * True once the system installer has been started; later resumes then mean the user came
		 * back from it.
		 */
		private volatile boolean installerLaunched = false;
		/**
		 * Set when the installer was started without a result, so the next resume is taken as the
		 * end of installation.
		 */
		private volatile boolean launchedWithoutResult = false;
		/**
		 * Set after a retry from onActivityResult so that the one resume following it skips
		 * cleanup.
		 */
		private volatile boolean resumeAfterRetry = false;

		private Uri packageUri;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			Intent intent = getIntent();
			if (intent != null) {
				packageUri = intent.getData();
				nonMarketAllowed = isNonMarketInstallAllowed(this);
			} else {
				installInProgress = false;
				deleteUpdatePackage();
				finish();
			}
		}

		@Override
		protected void onResume() {
			super.onResume();
			if (!installerLaunched) {
				if (!isValidPackageFile(packageUri)) { // no package to install
					installInProgress = false;
					deleteUpdatePackage();
					finish();
				} else if (!FileUtility.isFileWritable(packageUri.getLastPathSegment())) {
					installInProgress = false;
					deleteUpdatePackage();
					finish();
				} else {
					// Any failure to start the installer ends the flow with cleanup.
					installerLaunched = launchPackageInstaller(packageUri);
					if (!installerLaunched) { // couldn't launch package installer
						installInProgress = false;
						deleteUpdatePackage();
						finish();
					}
				}
			} else if (resumeAfterRetry) { // resume that follows the retry in onActivityResult, installer is still starting
				resumeAfterRetry = false;
			} else if (launchedWithoutResult) { // installer was started without a result, assume installation has finished
				installInProgress = false;
				deleteUpdatePackage();
				finish();
			}
		}

		@Override
		protected void onDestroy() {
			installInProgress = false;
			super.onDestroy();
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Android delivers onActivityResult before onResume, so setting resumeAfterRetry here
			// lets the following resume pass; the retry happens only if unknown sources were off
			// at creation and are on now.
			if (requestCode == 1111 && !nonMarketAllowed && isNonMarketInstallAllowed(this)) {
				nonMarketAllowed = true;
				installerLaunched = launchPackageInstaller(packageUri); // install package with current permission settings
				if (installerLaunched) {
					resumeAfterRetry = true;
					return; // allow our activity to survive from activity result
				}
			}
			// Any other result, including the installer simply closing, ends the flow and deletes
			// the package.
			installInProgress = false;
			deleteUpdatePackage();
			finish();
		}

		/**
		 * Launches package installer and returns true if successful
		 */
		private boolean launchPackageInstaller(Uri packageUri) {
			if (packageUri == null)
				return false;

			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Targets the platform package installer activity explicitly; if it is absent,
				// ActivityNotFoundException makes this return false.
				intent.setComponent(new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.PackageInstallerActivity"));
				intent.setDataAndType(packageUri, "application/vnd.android.package-archive");
				if (isNonMarketInstallAllowed(this)) { // installation only allowed if unknown sources setting is enabled
					launchedWithoutResult = true; // there won't be any activity result to return to us
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
					return true;
				} else { // the result is handled in onActivityResult
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
							| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					// Request code 1111 is what onActivityResult checks before retrying.
					startActivityForResult(intent, 1111);
					return true;
				}
			} catch (ActivityNotFoundException e) {
				return false;
			}
		}
	}
}

/*
 * Serves one read-only row of application status for the info path, and accepts one kind of insert
 * that starts an uninstall flow. doQuery gathers device id, dates, versions, feature states,
 * infection, activation and subscription status from several singletons. It writes them into a
 * cursor whose row order must match the columns array. doInsert checks the caller's package and
 * signature, then sends an ordered broadcast whose final receiver starts the uninstall. Delete and
 * update change nothing and return 0.
 */
package com.telteno.ms.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;

import com.telteno.antivirus.AvFeature;
import com.telteno.common.DeviceInformation;
import com.telteno.common.PackageUtility;
import com.telteno.common.SecuredContentProvider;
import com.telteno.core.ExpirationInfo;
import com.telteno.core.RuntimeEngine;
import com.telteno.core.SubscriptionManager;
import com.telteno.core.feature.Feature;
import com.telteno.ms.engine.MobileSecurityApplication;

import java.text.DateFormat;
import java.util.Date;

public class ApplicationInfoProvider extends SecuredContentProvider {
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	/**
	 * The order must match the row arrays built in doQuery.
	 */
	private final String[] columns = {
		"UNIQUE_ID", "EXPIRATION_DATE", "LAST_UPDATE_CHECK", "LAST_DATABASE_UPDATE", 
		"APP_VERSION", "DB_VERSION", "APP_STATUS", "INFECTION_STATUS", "ACTIVATED", "ORDER_STATE"
	};

	static { uriMatcher.addURI("com.telteno.ms.connect.ms.settings.applicationinfoprovider", "info", 1); }

	@Override
	public final MatrixCursor doQuery(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MobileSecurityApplication app = (MobileSecurityApplication) MobileSecurityApplication.getInstance();
		// Any other URI returns null rather than a cursor.
		if (uriMatcher.match(uri) == 1) { // "info" matched
			MatrixCursor cursor = new MatrixCursor(columns);
	
			// Before the application is initialized, a matched URI still yields exactly one row
			// with all ten columns null.
			if (app == null || !app.isInitialized()) {
				cursor.addRow(new Object[] { null, null, null, null, null, null, null, null, null, null });
				return cursor;
			}
			
			final ApplicationSettings applicationSettings = ApplicationSettings.getInstance();
			FsmsUpdateInformation updateInformation = FsmsUpdateInformation.getInstance(MobileSecurityApplication.getInstance());

			// application version 
			String appVersion = null;
			try {
				// A NameNotFoundException leaves the version null.
				appVersion = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
			}

			// unique device id
			String uniqueDeviceID = DeviceInformation.getDeviceIdentifier((Context) app);

			// expiration date
			Date u = updateInformation.getUpdateDate();
			// EXPIRATION_DATE is filled from the update date, formatted in the default locale's
			// medium date style.
			String expirationDate = (u != null) ? DateFormat.getDateInstance().format(u) : null;

			// infected or not
			boolean infectionStatus = applicationSettings.isInfectionStatusSet();

			// product activated or not
			boolean isActivated = !"".equals(updateInformation.getLicenseKey());

			// database version
			String dbVersion = null;
			AvFeature avFeature = RuntimeEngine.getInstance().avFeature;
			if (avFeature != null) {
				dbVersion = avFeature.getVersion();
			}

			// last update check
			String lastupdatecheck = null;
			Date ducheck = applicationSettings.getLastUpdateCheck();
			if (ducheck != null) {
				lastupdatecheck = DateFormat.getDateInstance().format(ducheck);
			}

			final SubscriptionManager subscriptionManager = SubscriptionManager.getInstance();
			final ExpirationInfo expInfo = subscriptionManager.getExpirationInfo();

			// Combined flag for browsing protection and parental control
			final boolean bp = Feature.BROWSING_PROTECTION.isActive(app) || Feature.PARENTAL_CONTROL.isActive(app);
			// BP is true when browsing protection or parental control is active, so with only
			// parental control on, both BP and PC are true. An example result is AV:true AP:false
			// AT:true BP:true SC:false PC:true.
			final String SECURITY_STATUS = String.format("AV:%b AP:%b AT:%b BP:%b SC:%b PC:%b", 
									Feature.ANTI_VIRUS.isActive(app), 
									Feature.APPLICATION_PRIVACY.isActive(app), 
									Feature.ANTI_THEFT.isActive(app),
									bp,
									Feature.CALL_BLOCKER.isActive(app),
									Feature.PARENTAL_CONTROL.isActive(app)
									);
			// ORDER_STATE carries the enum ordinal, so reordering the status constants changes
			// what callers read.
			final int vendorStatus = expInfo.status.ordinal();
			
			// LAST_DATABASE_UPDATE is always null here. ACTIVATED is true for any license key
			// other than the empty string. The booleans and the int are boxed into the row.
			cursor.addRow(new Object[] { uniqueDeviceID, expirationDate, lastupdatecheck, null, appVersion, dbVersion, SECURITY_STATUS, infectionStatus, isActivated, vendorStatus });
	
			return cursor;
		}
		return null;
	}
	
	@Override
	public final String doGetType(Uri uri) {
		return null;
	}

	@Override
	public final Uri doInsert(Uri uri, ContentValues values) {
		// Only a true uninstall flag from a caller that passes isCallerTelteno sends the
		// broadcast. Every other insert returns null.
		if (values.containsKey("fsms.action.uninstall.request") && values.getAsBoolean("fsms.action.uninstall.request")) {
			if (isCallerTelteno()) {
				Intent intent = new  Intent("telteno.CustomBroadcastIntent.password_verification_success");
				intent.putExtra ("com.telteno.activitymonitor.extra.EXPLOITER_BEING_BLOCKED", false);

    			// The ordered broadcast starts with RESULT_OK. The anonymous receiver runs last as
    			// the result receiver and starts the uninstall only when the action matches.
    			MobileSecurityApplication.getInstance().sendOrderedBroadcast(  
    					intent, 
    					null, 
    					new BroadcastReceiver() {
							@Override
							public void onReceive(Context context, Intent intent) {
								String action = intent.getAction(); 

								if(action.equals("telteno.CustomBroadcastIntent.password_verification_success")) {
									PackageUtility.startUninstall(context); 
								}
							}
    					},
    					null,
    					Activity.RESULT_OK,
    					null, 
    					null);

				// Returning the given URI means only that the broadcast was sent; it does not wait
				// for the uninstall.
				return uri;
			} else {
				return null;
			}
		}
		return null;
	}

	@Override
	public final int doDelete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public final int doUpdate(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	/**
	 * Uses the first package registered for the calling UID. Any exception, for example when no
	 * package exists for the UID, leaves the signature flag false, so the check fails.
	 */
	private boolean isCallerTelteno() {
		String callingPackageName = "";
		boolean signatureMatches = false;
		try {
			int uid = Binder.getCallingUid();
			PackageManager packageManager = getContext().getPackageManager();
			callingPackageName = packageManager.getPackageInfo(packageManager.getPackagesForUid(uid)[0], PackageManager.GET_SIGNATURES).packageName;
			signatureMatches = packageManager.checkSignatures(getContext().getPackageName(), callingPackageName) == PackageManager.SIGNATURE_MATCH;
		} catch (Exception e) {
		}            

		// FSMS callers are identified by package name and by a signature matching this application's
		return signatureMatches && callingPackageName.startsWith("com.telteno.ms");
	}
}

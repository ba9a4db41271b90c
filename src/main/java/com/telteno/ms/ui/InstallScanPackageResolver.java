package com.telteno.ms.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;

/**
 * Thread that reads the resolved package name of a package install ScanJob
 * from the scan content provider and sends it to the main thread.
 */
public class InstallScanPackageResolver extends Thread
{
	private final Handler handler;
	private final long jobId;
	
	/**
	 * When started, reads the package name of the scanned APK and sends it to the main thread
	 * if app notifications are enabled
	 * @param handler the message handler to send the message to
	 * @param jobId the ScanJob id
	 */
	public InstallScanPackageResolver(Handler handler, long jobId)
	{
		this.handler = handler;
		this.jobId = jobId;
	}
	
	@Override
	public void run()
	{
		final ApplicationSettings settings = ApplicationSettings.getInstance();
		// When app notifications are off, the thread ends without querying or sending anything.
		if(settings.getBoolean(ApplicationSettings.Key.SHOW_APP_NOTIFICATIONS))
		{
			// Only column c9 is read, from the row whose id is the job id and whose c10 is 0.
			final String[] fields = { "c9" };
			final String selection = "_id = ? AND c10 = ?";
			final String[] selectionParams = { Long.toString(jobId), Integer.toString(0) };
			
			final Context application = MobileSecurityApplication.getInstance();
			// The authority is built from the app's own package name, so it follows whatever
			// package id the app runs under.
			final Uri uri = Uri.parse("content://" + application.getPackageName() + ".ScanContentProvider/jobs");
			final ContentResolver contentResolver = application.getContentResolver();
			final Cursor cursor = contentResolver.query(uri,
					fields,
					selection, 
					selectionParams, 
					null);
			
			String installedPackageName = null;
			// A null cursor or no matching row leaves the name null, and then no message is sent.
			if(cursor != null)
			{
				if(cursor.moveToFirst())
				{
					installedPackageName = cursor.getString(0);
				}
				
				cursor.close();
			}
			
			// If we could get a valid package name
			if(!TextUtils.isEmpty(installedPackageName))
			{
				// Send the resolved package name to the main thread
				handler.sendMessage(handler.obtainMessage(5, installedPackageName));
			}
		}
	}
}

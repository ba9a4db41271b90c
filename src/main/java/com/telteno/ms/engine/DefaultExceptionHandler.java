/*
 * Writes a crash report for an uncaught exception to a timestamped file and then passes the
 * exception on to the handler that was installed before it. It also offers static helpers that
 * share such files through the Android share chooser. The report starts with a header from
 * buildReport, holding the version name and each feature's active flag read from the application
 * singleton, followed by the stack trace. sendCrashLog searches the external storage root for
 * names with the same prefix the handler writes, so it only finds logs when the handler was given
 * that root as its directory, as the application does.
 */
package com.telteno.ms.engine;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;

import com.telteno.core.feature.Feature;
import com.telteno.ms.settings.FsmsUpdateInformation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {
	/**
	 * Called without a null check at the end of every crash, so it must not be null.
	 */
	private final Thread.UncaughtExceptionHandler previousHandler;
	private final String logDirectory;

	public DefaultExceptionHandler(String logDirectory, Thread.UncaughtExceptionHandler previousHandler) {
		this.previousHandler = previousHandler;
		this.logDirectory = logDirectory;
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		// Goes to standard error first, so the trace is still visible if writing the file fails.
		e.printStackTrace();

		// The result of mkdirs is ignored; if the directory cannot be made, opening the stream
		// throws and the catch below absorbs it.
		new File(logDirectory).mkdirs();
		// For directory "/sdcard" and time 1234 this gives "/sdcard/MobileSecurityCrash1234.log",
		// one new file per crash.
		String fileName = String.format("%s/MobileSecurityCrash%s.log", logDirectory, Long.valueOf(System.currentTimeMillis()).toString());
		FileOutputStream fos = null;
		PrintWriter writer = null;
		try {
			fos = new FileOutputStream(fileName);
			writer = new PrintWriter(fos);
			// Relies on the application singleton, which is set in attachBaseContext before this
			// handler is installed.
			writer.write(buildReport(MobileSecurityApplication.getInstance()));
			writer.flush();
			// The header is flushed before the trace, so the file reads header first and trace
			// after.
			e.printStackTrace(writer);
		} catch (Exception e2) {
			// Any failure while writing is only printed, so control still reaches the previous
			// handler below.
			e2.printStackTrace();
		} finally {
			if (writer != null)
				writer.close();
			// The stream is closed on its own because the writer may not exist if its construction
			// failed after the stream was opened.
			try {
				if (fos != null)
					fos.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		// Hands over to the earlier handler so the platform's normal crash handling still runs
		// after the file is written.
		previousHandler.uncaughtException(thread, e);
	}

	private static String buildReport(MobileSecurityApplication app) {
		StringBuilder b = new StringBuilder();
		Resources res = app.getResources();

		// Kept as the version text when the lookup of this app's own package fails.
		String buildVersion = "unknown";
		try {
			PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
			buildVersion = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// The beta pattern resource is appended straight after the version name with no separator.
		b.append("Build version ").append(buildVersion).append(res.getString(R.string.subscription_id_pattern_beta)).append("\n");
		b.append("Antivirus active: ").append(Feature.ANTI_VIRUS.isActive(app)).append("\n");
		b.append("Application privacy active: ").append(Feature.APPLICATION_PRIVACY.isActive(app)).append("\n");
		b.append("Antitheft active: ").append(Feature.ANTI_THEFT.isActive(app)).append("\n");
		b.append("Browsing Protection active: ").append(Feature.BROWSING_PROTECTION.isActive(app)).append("\n");
		b.append("Parental Control active: ").append(Feature.PARENTAL_CONTROL.isActive(app)).append("\n");
		b.append("Call Blocker active: ").append(Feature.CALL_BLOCKER.isActive(app)).append("\n");

		return b.toString();
	}
	
	/**
	 * Returns true only when a log was found and the chooser was started; returns false when the
	 * storage root cannot be listed (list gives null) or no name has the crash prefix.
	 */
	public static boolean sendCrashLog(FragmentActivity context) {
		Intent shareLogIntent = new Intent(Intent.ACTION_SEND);
		shareLogIntent.setType("text/plain");
		shareLogIntent.putExtra(Intent.EXTRA_SUBJECT, "MobileSecurity crash log");
		shareLogIntent.putExtra(Intent.EXTRA_TEXT, "See attachment(s)");

		//find the latest crash log file
		File externalDir = Environment.getExternalStorageDirectory();
		String latestFile = null;
		String[] names = externalDir.list();
		if (names == null)
			return false;
		for (String name : names) {
			// Keeps the lexically greatest matching name, which among timestamps with the same
			// number of digits is the most recent one.
			if (name.startsWith("MobileSecurityCrash")) {
				if (latestFile == null)
					latestFile = name;
				else if (latestFile.compareTo(name) < 0)
					latestFile = name;
			}
		}
		if (latestFile != null) {
			// The file is attached as a file URI; the subject and body text set above stay the
			// same for every log.
			shareLogIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(externalDir, latestFile)));
			context.startActivity(Intent.createChooser(shareLogIntent, "Send crash log"));
			
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Does nothing at all when the dump file is absent; the mail subject carries the license key
	 * from FsmsUpdateInformation.
	 */
	public static void sendSpecialLog(FragmentActivity context) {
		Intent shareLogIntent = new Intent(Intent.ACTION_SEND);
		shareLogIntent.setType("text/plain");
		shareLogIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "crash-reports@mail.example" });
		shareLogIntent.putExtra(Intent.EXTRA_SUBJECT, "MobileSecurity special log: " + FsmsUpdateInformation.getInstance(context).getLicenseKey());
		shareLogIntent.putExtra(Intent.EXTRA_TEXT, "See attachment(s)");

		File logFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/fsdump_special.dat");
		if (logFile.exists()) {
			shareLogIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(logFile));
			context.startActivity(Intent.createChooser(shareLogIntent, "Send special log"));
		}
	}
}

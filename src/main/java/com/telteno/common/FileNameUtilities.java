package com.telteno.common;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.io.File;

public final class FileNameUtilities {

	/**
	 * Returns file path when uri is of scheme type "file:" or "package:"
	 * @param application
	 * @param uri Uri containing file path or package name
	 * @return Decoded file path, package source path or null
	 */
	private static String resolveFilePath(MobileSecurityApplication application, Uri uri) {
		String filePath = null;
		// Only "file" and "package" schemes resolve; any other scheme yields null.
		if (uri == null)
			return filePath;
		
		// non empty uri.
		if (uri.getScheme().equals("file")) {
			// Uri is file: scheme type
			filePath = Uri.decode(uri.getEncodedPath());
		}
		
		else if (uri.getScheme().equals("package")) {
			// uri is package: scheme type
			PackageManager pkgManager = application.getPackageManager();
			try {
				// The scheme-specific part is the package name, e.g. "package:com.example.app"
				// gives that package's APK path.
				PackageInfo packageInfo = pkgManager.getPackageInfo(uri.getSchemeSpecificPart(), 0);
				
				filePath = packageInfo.applicationInfo.sourceDir;
			} catch (PackageManager.NameNotFoundException e) {
				/* if there is no such package, the file certainly doesn't exist */
			}
		}
		
		return filePath;	
	}

	public static String getFileName(MobileSecurityApplication application, Uri uri) {
		String fileName = null;
		
		if (uri != null) {
		
			String pathStr = resolveFilePath(application, uri);
	
			if (pathStr != null) {
				File file = new File(pathStr);
				// Only the last path segment is returned.
				fileName = file.getName();
			}
			
		}
		return fileName;
	}

	/**
	 * Names over 20 characters keep the first 20 plus "…", giving 21 characters. A null name
	 * throws.
	 */
	public static String truncateName(String name) {
		String truncated;
		final int maxLength = 20;
		if (name.length() > maxLength)
			truncated = name.substring(0, maxLength) + "\u2026";
		else
			truncated = name;
		return truncated;
	}
}

/*
 * Computes CRC-32 checksums of files or streams, checks whether an app-private file can be opened
 * for appending, and closes resources while ignoring close errors. Checked exceptions raised while
 * reading are rethrown through sneakyThrow, so callers get the original exception without a throws
 * clause.
 */
package com.telteno.common;

import android.content.Context;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

public class FileUtility {
	
	/**
	 * Opens the file and hands it to the stream overload, which closes it. A missing file
	 * propagates as the unwrapped FileNotFoundException.
	 */
	public static long computeCrc32(File file) {
		InputStream inputStream = null;
		
		try {
			inputStream = new FileInputStream(file);
			
			return computeCrc32(inputStream);
			
		} catch (FileNotFoundException e) {
			
			throw sneakyThrow(e);
		}
	}
	
	public static long computeCrc32(InputStream input) {
		if(input == null) {
			// -1 can never be a real result, because CRC32.getValue lies in 0 to 2^32-1.
			return -1;
		}
		
		CRC32 crc32 = new CRC32();
		
		byte[] buf = new byte[8192];
		
		try {
			int n;
			// Each chunk of up to 8192 bytes is folded into the running checksum, and the loop
			// ends at the first read that returns 0 or -1.
			while((n = input.read(buf)) > 0) {
				
				crc32.update(buf, 0, n);
			}
		} catch (IOException e) {
			throw sneakyThrow(e);
		} finally {
			// The stream is closed here even when reading threw.
			if (input != null) {
				try {
					input.close();
				}
				catch (IOException ioe) {
				}
			}
		}
		return crc32.getValue();
	}
	
	/**
	 * Returns true only if the named file in the app's private directory opens for appending and
	 * closes again. Either failure gives false.
	 */
	public static boolean isFileWritable(String fileName) {
		try {
			FileOutputStream fileOutputStream = MobileSecurityApplication.getInstance().
					openFileOutput(fileName, Context.MODE_WORLD_READABLE | Context.MODE_APPEND);
			fileOutputStream.close();
		} catch (FileNotFoundException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
		
		return true;
	}
	
	public static void closeQuietly(final Closeable closeable)
	{
		if (closeable != null) {
			try {
				closeable.close();
			}
			catch (IOException ioe) {
			}
		}
	}
	
	// Rethrows a checked exception unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}

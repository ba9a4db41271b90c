/*
 * Runs external commands and kills processes found through ps. runCommand starts the command,
 * collects its standard output line by line, waits for it to exit and returns the process with
 * those lines, or null on I/O failure or interruption; killProcessesByNameExcept runs ps through
 * it and kills matching processes.
 */
package com.telteno.common;

import android.util.Pair;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;

public class ProcessUtil {
	public static Pair<Process, List<String>> runCommand(String... command) {
		ProcessBuilder builder = new ProcessBuilder(command);
		Process process = null;
		try {
			process = builder.start();
			BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));
			List<String> result = new LinkedList<String>();
			// Output is read to its end before waitFor, so the child cannot stall on a full output
			// pipe while this thread waits.
			for (String line = input.readLine(); line != null; line = input.readLine()) {
				result.add(line);
			}
			process.waitFor();
			return new Pair<Process, List<String>>(process, result);
		} catch (IOException e) {
			return null;
		} catch (InterruptedException e) {
			// Restores the interrupt flag so that callers further up can still see the
			// interruption.
			Thread.currentThread().interrupt();
			return null;
		} finally {
			if (process != null) {
				closeQuietly(process.getInputStream());
				closeQuietly(process.getOutputStream());
				closeQuietly(process.getErrorStream());
			}
		}
	}

	private static void closeQuietly(Closeable closeable) {
		try {
			closeable.close();
		} catch (IOException e) {
			// ignore
		}
	}

	public synchronized static void killProcessesByName(String package_name) {
		killProcessesByNameExcept(package_name, -1);
	}

	public synchronized static void killProcessesByNameExcept(String package_name, int exceptPid) {
        int uid = android.os.Process.myUid();
 
	    Pair<Process, List<String>> process_info;
        process_info = runCommand(new String[]{"ps", package_name});
        if (process_info == null) return;
        List<String> lines = process_info.second;
        for( String line : lines ) {
            String[] lineElements = line.split("\\s+");
            // Takes the second whitespace-separated column as the pid; a header line fails the
            // digit check and is skipped.
            String pidString = lineElements[1].trim();
            if (pidString.matches("\\d+")) {
                int pid = Integer.parseInt(pidString);
   	            boolean same_uid = (uid ==  android.os.Process.getUidForPid(pid));
                // Only processes of this app's own uid are killed; an exceptPid of -1 never
                // matches, since a pid that passes the digit check cannot be negative.
                if ((pid != exceptPid) && same_uid) {
					android.os.Process.killProcess(pid);
	            }
            }
        }
    }
}

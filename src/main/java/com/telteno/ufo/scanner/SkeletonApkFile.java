/*
 * Represents a skeleton APK built from a scanned file, keeping that source file's SHA-1 and size.
 */
package com.telteno.ufo.scanner;

import java.io.File;

public class SkeletonApkFile extends ApkFile {
	public String originalSha1;
	public long originalSize;
	
	public SkeletonApkFile(File file, String sha1, long size) {
		super(file);
		// Marks this item so the inherited isSkeleton() returns true.
		skeleton = true;
		originalSha1 = sha1;
		originalSize = size;
	}

}

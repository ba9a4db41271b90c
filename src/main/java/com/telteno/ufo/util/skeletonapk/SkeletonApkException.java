/*
 * Checked exception that pairs a SKELETON_ERR status with a message when skeleton setup fails.
 */
package com.telteno.ufo.util.skeletonapk;

public class SkeletonApkException extends Exception {
	
	private SkeletonApkWorker.SKELETON_ERR error;
	
	public SkeletonApkException(SkeletonApkWorker.SKELETON_ERR status, String explanation) {
		super(explanation);
		error = status;
	}
}

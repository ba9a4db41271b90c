package com.telteno.ufo.util.skeletonapk;

import android.content.Context;

import com.telteno.ufo.ScanManagerImpl;
import com.telteno.ufo.cache.ReputationCacheHandler;
import com.telteno.ufo.cache.ReputationCacheItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Controller class for taking care of cache size and maintenance
 *
 */
public class SkeletonApkCache {

	private final String tag = "SkeletonApkCache";

	// Keep X future unused items in the cache for a minimum
	private final int keepCount = 10;

	// Maximum amount of items in cache
	//   - this is compared to filesystem file count, not DB item count!
	private final int cacheLimit = 25;

	// Var declarations 
	private Context context;
	/**
	 * Always ends with a separator, so a file name can be appended directly.
	 */
	String cacheDir;

    // Object reference
    private static SkeletonApkCache instance = null;

	private SkeletonApkCache() throws SkeletonApkException {

        // Get system context
		context = ScanManagerImpl.getAppContext();

		// Setup the cache directory if not already set up
		cacheDir = context.getCacheDir().getAbsolutePath() + "/skeleton/";

		ensureCacheDir();
	}

	/**
	 * Lazily creates one shared instance; synchronized so concurrent first calls build only one.
	 */
	public synchronized static SkeletonApkCache getInstance() throws SkeletonApkException {

	    if (instance == null) {
            instance = new SkeletonApkCache();
        }
	    
	    return instance;
	}

	/**
	 * Check that the cache directory for Skeleton APKs is in use.
	 * Creates one if non-existing.
	 *
	 * @throws SkeletonApkException
	 */
	final void ensureCacheDir() throws SkeletonApkException {

		File cd = new File(cacheDir);
		if (!cd.exists()) {
			if (!cd.mkdirs()) {
				throw new SkeletonApkException(SkeletonApkWorker.SKELETON_ERR.IO, 
							"Could not create cache directory");
			}
		}
	}

	/**
	 * Handles cleaning up unwanted items from cache
	 *
	 * @param targetFile The apk that is trying to get created
	 */
	final synchronized void trimCache(File targetFile) {

		ReputationCacheHandler rch = ReputationCacheHandler.getInstance(context);

		File dir = new File(cacheDir);
		// Only a listing of 25 or more files triggers trimming; 24 files returns early.
		File[] files = dir.listFiles();

		// Count the files to check if trimming is needed
		if (files.length < cacheLimit) {
			// Less than configured limit - no need to remove cleanup
			return;
		}

		// How many files to remove
		int cut = 0;

		// Move all the files to an arraylist
		ArrayList<File> fileList = new ArrayList<File>();
		// Example: 30 files, 18 with a reputation item: the 8 earliest-expiring go, then the 2
		// oldest of the 12 others, leaving 20.
		Collections.addAll(fileList, files);

		// Pick the files that have a matching item in the reputation cache
		ArrayList<ReputationCacheItem> sorted = takeCachedItems(fileList, rch);

		// Sort the files by item expiration, oldest first
		Collections.sort(sorted, new Comparator<ReputationCacheItem>() {
			@Override
			public int compare(ReputationCacheItem a, ReputationCacheItem b) {
				// Earliest expiry first, so the first cut items are deleted and the keepCount
				// latest-expiring ones survive.
				return Long.valueOf(a.expires).compareTo(Long.valueOf(b.expires));
			}
		});

		// Remove files so that only X keepers remain (without exceeding what is left)
		cut = sorted.size() - Math.min(keepCount, sorted.size());

		// Start deleting
		for (int i = 0; i < cut; i++) {

			ReputationCacheItem oldSkeleton = sorted.get(i);

			// Decide to keep or dump
			File fil = new File(cacheDir + oldSkeleton.hash);

			if (fil.exists() && fil != targetFile) {
				fil.delete();
			}
		}

		// If file number count is still too high,
		// the rest of the files are getting sorted by file mod date and removed by that.
		if (cut < keepCount) {
			// fileList now holds only files with no reputation item, since takeCachedItems removed
			// the matched ones; these are trimmed only when fewer than keepCount matched files
			// were deleted.
			Collections.sort(fileList, new Comparator<File>() {
				@Override
				public int compare(File a, File b) {
					return Long.valueOf(a.lastModified()).compareTo(Long.valueOf(b.lastModified()));
				}
			});

			cut = fileList.size() - Math.min(keepCount, fileList.size());

			// Remove the oldest files by mod date
			for (int i = 0; i < cut; i++) {

				File fil = fileList.get(i);
				if (fil.exists()) {
					fil.delete();
				}
			}
		}
	}

	/**
	 * Find ReputationCacheItem objects corresponding to given Files list
	 *
	 * @param files ArrayList of Files, files found in DB are removed from it
	 * @return ArrayList of ReputationCacheItem objects find from DB
	 */
	private static ArrayList<ReputationCacheItem> takeCachedItems(ArrayList<File> files, ReputationCacheHandler rch) {

		// Store cached files
		ArrayList<ReputationCacheItem> cachedList = new ArrayList<ReputationCacheItem>();

		// Removes matched files from the caller's list while collecting items, so the two lists
		// never overlap.
		Iterator<File> it = files.iterator();
		while (it.hasNext()) {

			File dummy = it.next();
			ReputationCacheItem item = rch.findItem(dummy.getName());

			if (item != null) {
				cachedList.add(item);

				// Remove the dummy from the ArrayList
				it.remove();
			}
		}

		return cachedList;
	}
}

/*
 * Scans every file on all mounted volumes. prepare() dedupes the volume list, creates and fully
 * enumerates a PrecognitionScanner per mounted volume, and sums the visited counts into
 * totalFiles. nextItem() then drains the scanners in list order, with scannerIndex marking the
 * current one. cancel() may run on another thread, so it sets a volatile flag checked by both
 * loops.
 */
package com.telteno.ufo.scanner;

import com.telteno.ufo.util.DiskVolume;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Covers the files found on all mounted volumes via one PrecognitionScanner per volume */
public class AllFilesScanJob extends ScanJob {

  /**
   * Stays -1 until prepare() sets it to 0.
   */
  private int scannerIndex = -1;
  private volatile boolean cancelRequested = false;
  /**
   * Holds PrecognitionScanner objects; both the adds and the walk in cancel() lock it.
   */
  private final ArrayList scanners = new ArrayList();

  public AllFilesScanJob(long jobId, boolean silent) {
    super(jobId, null, silent, false);
  }

  @Override
  public final boolean prepare() {
    boolean anyFound = false;
    List<DiskVolume> volumes = DiskVolume.dedupeVolumes(DiskVolume.listVolumes());
    // No volumes counts as success: with index 0 and no scanners, nextItem() returns null at once.
    if (volumes.size() == 0) {
      scannerIndex = 0;
      return true;
    }
    long totalCount = 0;
    for (DiskVolume curVolume : volumes) {
      String state = (curVolume.path == null || curVolume.path.listFiles() == null) ?
          "unmounted" : "mounted";
      /* only mounted volumes are enumerated */
      if (("mounted" == state) && (curVolume.path != null)) {
        PrecognitionScanner pscanner = new PrecognitionScanner();
        if (pscanner.startAt(curVolume.path)) {
          pscanner.enumerateAll();
          // E.g. volumes with 1200 and 300 visited files give totalFiles 1500.
          totalCount += pscanner.visitedCount;
          synchronized (scanners) {
            scanners.add(pscanner);
          }
          anyFound = true;
        }
      }
      // Checked only after a volume has been fully enumerated.
      if (cancelRequested) {
        break;
      }
    }
    if (anyFound) {
      totalFiles = (int)totalCount;
      scannerIndex = 0;
    }
    return anyFound;
  }

  @Override
  public final ScanJob.ScanJobItem nextItem() {
    if (scannerIndex >= scanners.size() || cancelRequested) {
      return null;
    }
    File currentFile = null;
    while (currentFile == null && scannerIndex < scanners.size() && !cancelRequested) {
      PrecognitionScanner currentScanner = (PrecognitionScanner) scanners.get(scannerIndex);
      // Skips unreadable files until the scanner runs out or is cancelled.
      do {
        currentFile = currentScanner.nextFile(currentScanner.pending);
      } while (currentFile != null && (
          !PrecognitionScanner.isReadableFile(currentFile) && !currentScanner.cancelled));
      // Null means this volume is exhausted, so move on to the next scanner.
      if (currentFile == null) {
        scannerIndex += 1;
      }
    }
    ScanJob.ScanJobItem curItem;
    if (currentFile != null && !cancelRequested) {
      curItem = new ScanJob.ScanJobItem();
      curItem.path = currentFile.getAbsolutePath();
    } else {
      return null;
    }

    return curItem;
  }

  @Override
  public final int getJobType() {
    return 4;
  }

  @Override public final void cancel() {
    status = Status.CANCELLED;
    cancelRequested = true;
    synchronized (scanners) {
      Iterator scannerIterator = scanners.iterator();
      while (scannerIterator.hasNext()) {
        PrecognitionScanner currentScanner = (PrecognitionScanner)scannerIterator.next();
        currentScanner.cancelled = true;
      }
    }
  }

}

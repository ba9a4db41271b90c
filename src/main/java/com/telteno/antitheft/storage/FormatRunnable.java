/*
 * Unmounts and formats a tree of disk volumes. run accepts only a root volume and passes it to
 * formatVolume, which recurses depth-first. Each child is formatted by its parent's loop after
 * that parent unmounts, and the root formats itself last.
 */
package com.telteno.antitheft.storage;

import com.telteno.common.DiskVolume;

import java.util.List;

/**
 * Runnable for formatting DiskVolume.
 */
public class FormatRunnable implements Runnable {
   private final DiskVolume mDiskVolume;

   /**
    * Constructor.
    * 
    * @param volume DiskVolume to format
    */
   public FormatRunnable(DiskVolume volume) {
      mDiskVolume = volume;
   }

   @Override
   public void run() {

      // A volume that has a parent is rejected with IllegalArgumentException instead of being
      // formatted.
      if (mDiskVolume.parentVolume != null) {
         throw new IllegalArgumentException("mDiskVolume must not have parent");
      }
      formatVolume(mDiskVolume);
   }

   /**
    * Formats the volume and its children recursively.
    * 
    * @param volume to be formatted
    */
   private void formatVolume(DiskVolume volume) {
      boolean hasUnmounted;
      List<DiskVolume> childVolumes = (List<DiskVolume>) volume.childVolumes;
      // Children are processed first, so nested volumes are unmounted before their parent is.
      if (childVolumes != null && childVolumes.size() != 0) {
         for (DiskVolume childVolume : childVolumes) {
            formatVolume(childVolume);
         }
         hasUnmounted = volume.unmount();
         // Children are formatted only if the parent unmounted. For a root R with leaf children A
         // and B, A and B are unmounted, then R is unmounted, then A, B and R are formatted.
         if (hasUnmounted) {
            for (DiskVolume childVolume : childVolumes) {
               childVolume.format();
            }
         }
      } else {
         hasUnmounted = volume.unmount();
      }
      // Only the root formats itself; a child unmounted in its own call is formatted by its
      // parent's loop instead.
      if (hasUnmounted && volume.parentVolume == null) {
         volume.format();
      }
   }
}

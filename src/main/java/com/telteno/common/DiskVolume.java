/*
 * Finds storage volumes on the device and unmounts or formats them through the platform "mount"
 * service. listVolumes gathers candidates from /etc/vold.fstab, the vold entries of /proc/mounts,
 * the primary external storage directory and two fixed secondary paths, then drops duplicates by
 * path. removeNestedVolumes sorts them and links them into a tree through parentVolume and
 * childVolumes, returning only the top-level volumes. unmount and format act on a single volume
 * and depend on the service that each instance looks up when it is constructed.
 */
package com.telteno.common;

import android.content.Context;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.storage.IMountService;
import android.os.storage.StorageManager;
import android.os.storage.StorageResultCode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class DiskVolume implements Comparable {

    /**
     * Canonicalized when possible; equals, hashCode and compareTo all use it, so one directory
     * reached through different links counts as one volume.
     */
    public final File path;

    private final Context context;

    /**
     * Null when no "mount" service is registered; getMountState then reports MEDIA_REMOVED, and
     * unmount and format return false.
     */
    private final IMountService mountService;

    /**
     * Both links are set only by addChildVolume, so they stay null until removeNestedVolumes
     * places this volume; childVolumes is created on the first child.
     */
    public DiskVolume parentVolume = null;

    public ArrayList childVolumes = null;

    @Override
    public int compareTo(Object o) {
        DiskVolume v = (DiskVolume) o;
        // Ordering by path puts a directory before everything beneath it, e.g. /mnt/sdcard before
        // /mnt/sdcard/ext_sd, which removeNestedVolumes relies on to see parents first.
        return this.path.compareTo(v.path);
    }

    private DiskVolume(Context ctx, File path) {
        this.context = ctx;
        this.path = canonicalize(path);
        IBinder service = ServiceManager.getService("mount");
        if (service != null)
            mountService = IMountService.Stub.asInterface(service);
        else
            mountService = null;
    }

    public static ArrayList listVolumes(Context ctx) {
        ArrayList volumes = new ArrayList();

        File voldFstabFile = new File("/etc/vold.fstab");
        if (voldFstabFile.exists() && voldFstabFile.canRead())
            volumes.addAll(readVoldFstab(ctx));

        File mountsFile = new File("/proc/mounts");
        if (mountsFile.exists() && mountsFile.canRead())
            volumes.addAll(findMountedVolumes(ctx, "/proc/mounts"));

        volumes.add(new DiskVolume(ctx, Environment.getExternalStorageDirectory()));

        // Common secondary storage mount points.
        File alternativeStoragePathOne = new File("/storage/sdcard1");
        if (alternativeStoragePathOne.exists()) {
            volumes.add(new DiskVolume(ctx, alternativeStoragePathOne));
        }

        File alternativeStoragePathTwo = new File("/storage/ext_sd");
        if (alternativeStoragePathTwo.exists()) {
            volumes.add(new DiskVolume(ctx, alternativeStoragePathTwo));
        }

        // The HashSet removes volumes with equal paths, such as the external storage directory
        // also found in /proc/mounts; the order of the result is unspecified.
        return new ArrayList(new HashSet(volumes));
    }

    /**
     * The passed volumes' parent and child links are changed in place.
     */
    public static ArrayList removeNestedVolumes(ArrayList volumes) {
        ArrayList list = new ArrayList();

        ArrayList sortedVolumes = new ArrayList(volumes);
        Collections.sort(sortedVolumes);

        Iterator sortedVolumesIterator = sortedVolumes.iterator();
        while (sortedVolumesIterator.hasNext()) {
            DiskVolume vol = (DiskVolume) sortedVolumesIterator.next();

            boolean found = false;
            Iterator listIterator = list.iterator();
            while (listIterator.hasNext()) {
                DiskVolume v = (DiskVolume) listIterator.next();
                // A top-level volume accepts vol only if its path lies above vol's; otherwise vol
                // becomes top-level. Example: /mnt/sdcard, /mnt/sdcard/ext_sd and /storage/sdcard1
                // give two entries, with ext_sd a child of /mnt/sdcard.
                boolean added = v.addChildVolume(vol);

                if (added) {
                    found = true;
                    break;
                }
            }

            if (!found)
                list.add(vol);
        }

        return list;
    }

    private String getMountState() {
        if (mountService != null)
            try {
                // Any failure of the service call is reported as MEDIA_REMOVED, so callers treat
                // an unreadable volume as absent.
                return mountService.getVolumeState(path.toString());
            } catch (IllegalArgumentException e) {
                return android.os.Environment.MEDIA_REMOVED;
            } catch (RemoteException e) {
                return android.os.Environment.MEDIA_REMOVED;
            } catch (Exception ex) {
                return android.os.Environment.MEDIA_REMOVED;
            }
        else
            return android.os.Environment.MEDIA_REMOVED;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof DiskVolume))
            return false;

        DiskVolume v = (DiskVolume) o;
        return this.path.equals(v.path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    // Calls whichever unmountVolume signature the platform's mount service provides.
    private void unmountVolumeCompat(String mountPoint) throws IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        try {
            mountService.getClass().getMethod("unmountVolume", String.class, boolean.class)
                    .invoke(mountService, mountPoint, true);
        } catch (NoSuchMethodException e) {
            // Tried only when the two-argument form is missing; every boolean argument is passed
            // as true. If neither form exists, the NoSuchMethodException reaches the caller.
            mountService.getClass()
                    .getMethod("unmountVolume", String.class, boolean.class, boolean.class)
                    .invoke(mountService, mountPoint, true, true);
        }
    }

    public final boolean unmount() {
        boolean success = false;

        if (mountService != null) {
            String state = getMountState();
            // Only these states lead to an unmount call; any other state counts as already
            // unmounted and gives true.
            if (state.equals(android.os.Environment.MEDIA_MOUNTED)
                    || state.equals(android.os.Environment.MEDIA_MOUNTED_READ_ONLY)
                    || state.equals(android.os.Environment.MEDIA_CHECKING)
                    || state.equals(android.os.Environment.MEDIA_NOFS)) {
                StorageListener listener = new StorageListener(path,
                        android.os.Environment.MEDIA_UNMOUNTED);
                StorageManager sm = (StorageManager) context
                        .getSystemService(Context.STORAGE_SERVICE);
                // The listener is registered before the unmount call, so a state change that
                // arrives right after it can still be seen, and it is unregistered in finally
                // whatever happens.
                sm.registerListener(listener);
                try {
                    unmountVolumeCompat(path.toString());
                    // Any exception from the call or the wait leaves success false.
                    success = waitForUnmount(listener);
                } catch (Exception ex) {
                } finally {
                    sm.unregisterListener(listener);
                }
            } else {
                success = true;
            }
        }

        return success;
    }

    public final boolean format() {
        boolean success = false;

        if (mountService != null) {
            try {
                // The volume is unmounted first; success needs formatVolume to return
                // OperationSucceeded, and any exception gives false.
                unmountVolumeCompat(path.toString());
                int result = mountService.formatVolume(path.toString());
                success = (result == StorageResultCode.OperationSucceeded);
            } catch (RemoteException e) {
            } catch (Exception ex) {
            }
        }

        return success;
    }

    private static ArrayList readVoldFstab(Context ctx) {
        ArrayList list = new ArrayList();

        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader("/etc/vold.fstab"));

            String line;
            while ((line = br.readLine()) != null) {
                if (line.length() <= 0)
                    continue;
                if (line.charAt(0) == '#')
                    continue;

                StringTokenizer st = new StringTokenizer(line);
                // Only dev_mount lines with at least five tokens are used; the third token is the
                // path. Example: "dev_mount sdcard /mnt/sdcard auto /devices/x" yields
                // /mnt/sdcard.
                if (!st.nextToken().equals("dev_mount"))
                    continue;
                if (!st.hasMoreTokens())
                    continue;
                st.nextToken();
                if (!st.hasMoreTokens())
                    continue;
                String path = st.nextToken();
                if (!st.hasMoreTokens())
                    continue;
                String fs = st.nextToken();
                if (!st.hasMoreTokens())
                    continue;

                // A non-numeric field after the path is taken as the mount point
                if (!fs.equals("auto")) {
                    try {
                        Integer.parseInt(fs);
                    } catch (NumberFormatException e) {
                        // Ignore
                        path = fs;
                    }
                }

                // walk (path) up until an existing path is found
                for (int i = path.length(); i > 0; --i) {
                    // Characters, not path segments, are trimmed: a missing /mnt/emmc tries
                    // /mnt/emm, /mnt/em, /mnt/e and then /mnt/, which canonicalizes to /mnt.
                    File f = new File(path.substring(0, i));
                    if (f.exists()) {
                        list.add(new DiskVolume(ctx, f));
                        break;
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                if (br != null)
                    br.close();
            } catch (Exception ex) {
            }
        }

        return list;
    }

    private static ArrayList findMountedVolumes(Context ctx, String mountsPath) {
        ArrayList storagePaths = readVoldMountPoints(mountsPath);

        ArrayList storages = new ArrayList();

        Iterator it = storagePaths.iterator();
        while (it.hasNext()) {
            File f = (File) it.next();

            if (!f.exists())
                continue;

            // Walks up from the mount point and keeps the first directory reported as
            // MEDIA_MOUNTED, stopping at /mnt; e.g. an unmounted /mnt/sdcard/ext_sd falls back to
            // /mnt/sdcard. If none qualifies, nothing is added for that path.
            while (f != null && !f.getAbsolutePath().equals("/mnt")) {
                DiskVolume vd = new DiskVolume(ctx, f);

                if (vd.getMountState().equals(android.os.Environment.MEDIA_MOUNTED)) {
                    storages.add(vd);
                    break;
                }

                f = f.getParentFile();
            }
        }

        return storages;
    }

    // Collects mount points under /mnt of vold block devices from the given mounts file.
    private static ArrayList readVoldMountPoints(String file) {
        ArrayList paths = new ArrayList();

        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(file));
            String line;
            while ((line = br.readLine()) != null) {
                if (line.startsWith("/dev/block/vold")) {
                    StringTokenizer tok = new StringTokenizer(line);
                    if (tok.countTokens() > 1) {
                        try {
                            tok.nextToken();
                            String path = tok.nextToken();

                            // Only the second field, the mount point, is read, and only paths
                            // under /mnt are kept, matching the /mnt stop in findMountedVolumes.
                            if (path.startsWith("/mnt"))
                                paths.add(new File(path));
                        } catch (NoSuchElementException ex) {
                        }
                    }
                }
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } finally {
            try {
                if (br != null)
                    br.close();
            } catch (Exception ex) {
            }
        }

        return paths;
    }

    private static File canonicalize(File file) {
        try {
            return new File(file.getCanonicalPath());
        } catch (IOException e) {
            // If the canonical path can't be resolved, the given path is kept as it is.
            return file;
        }
    }

    private boolean addChildVolume(DiskVolume v) {
        File parentDirectory = v.path.getParentFile();
        boolean parentFound = false;
        // Starts from v's parent, so a volume with the same path as this one is never taken as its
        // child.
        while (parentDirectory != null && !parentFound) {
            parentFound = parentDirectory.equals(this.path);
            parentDirectory = parentDirectory.getParentFile();
        }

        if (parentFound) {

            if (childVolumes != null) {
                Iterator childsIterator = childVolumes.iterator();
                while (childsIterator.hasNext()) {
                    DiskVolume dv = (DiskVolume) childsIterator.next();
                    // Existing children are tried first, so v ends up under its deepest known
                    // ancestor.
                    boolean added = dv.addChildVolume(v);
                    if (added) {
                        return true;
                    }
                }
            }

            if (childVolumes == null)
                childVolumes = new ArrayList();
            v.parentVolume = this;
            return childVolumes.add(v);
        } else {
            return false;
        }
    }

    private static boolean waitForUnmount(StorageListener listener) {
        try {
            synchronized (listener) {
                long millis = 0;
                while (true) {
                    if (listener.mounted)
                        break;
                    if (millis >= 20000)
                        break;
                    // Polls the listener's mounted flag every 500 ms while holding its monitor,
                    // giving up after 20000 ms (40 waits); a notify on the listener ends a wait
                    // early. The result is the flag's value at the end, including after a timeout
                    // or interrupt.
                    listener.wait(500);

                    millis += 500;
                }
            }
        } catch (InterruptedException e) {
        }

        return listener.mounted;
    }

}

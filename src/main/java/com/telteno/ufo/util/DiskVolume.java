/*
 * Collects candidate storage mount points from the vold fstab file, from /proc/mounts, from the
 * external storage directory and from three fixed card paths. It stores each as a canonical-path
 * volume. listVolumes merges the sources, removes duplicates through equals and hashCode, then
 * drops any volume nested inside another. dedupeVolumes takes a different route: it sorts by path
 * and builds a parent/child tree through addChild, returning only the top-level volumes. Read
 * errors in either file just yield fewer entries.
 */
package com.telteno.ufo.util;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class DiskVolume implements Comparable
{
    /**
     * Orders volumes lexicographically by path, so a directory sorts before its subdirectories
     * ("/mnt" before "/mnt/sdcard"); dedupeVolumes relies on this.
     */
    public int compareTo(Object o)
    {
        DiskVolume mount = (DiskVolume) o;
        return this.path.compareTo(mount.path);
    }

    /**
     * parent and children are set only by addChild while dedupeVolumes builds its tree.
     */
    private DiskVolume parent = null;
    private ArrayList children = null;
    public final File path;

    /**
     * The path is canonicalized so that symlinked or relative spellings of one directory compare
     * equal.
     */
    private DiskVolume(File mnt)
    {
        path = canonicalFile(mnt);
    }

    public static ArrayList listVolumes()
    {
        ArrayList mounts = new ArrayList();

        // Only read if present and readable; otherwise this source contributes nothing.
        File file = new File("/etc/vold.fstab");
        if(file.exists() && file.canRead()) {
            mounts.addAll(readVoldFstab());
        }

        file = new File("/proc/mounts");
        if(file.exists() && file.canRead()) {
            mounts.addAll(scanProcMounts("/proc/mounts"));
        }

        // The primary external storage directory is added every time, even if the earlier sources
        // already found it.
        file = Environment.getExternalStorageDirectory();
        mounts.add(new DiskVolume(file));

        file = new File("/storage/sdcard1");
        if(file.exists()) {
            mounts.add(new DiskVolume(file));
        }

        file = new File("/storage/ext_sd");
        if(file.exists()) {
            mounts.add(new DiskVolume(file));
        }

        file = new File("/storage/extSdCard");
        if(file.exists()) {
            mounts.add(new DiskVolume(file));
        }

        // make sure to remove any nested mount points
        ArrayList filteredMounts = new ArrayList(new HashSet(mounts));
        // The HashSet step removes exact duplicates by canonical path, and this call then removes
        // volumes lying below another volume.
        removeNestedVolumes(filteredMounts);

        for(Object o : filteredMounts) {
        }
        return filteredMounts;
    }

    /**
     * Slashes are appended before the prefix test so that "/mnt/sd/" is not treated as inside
     * "/mnt/sdcard/", while "/mnt/sdcard/ext/" is removed because it starts with "/mnt/sdcard/".
     */
    private static void removeNestedVolumes(ArrayList sources)
    {
        for(Iterator i = sources.iterator(); i.hasNext();) {
            DiskVolume mountA = (DiskVolume)i.next();
            String sA = mountA.path.toString();
            if(!sA.endsWith("/")) {
                sA = sA + "/";
            }
            for(Iterator j = sources.iterator(); j.hasNext();) {
                DiskVolume mountB = (DiskVolume)j.next();
                String sB = mountB.path.toString();
                if(!sB.endsWith("/")) {
                    sB = sB + "/";
                }
                // Equal strings are skipped so that a volume is never compared with itself;
                // i.remove then drops A and moves the outer loop on.
                if(!sA.equals(sB) && sA.startsWith(sB)) {
                    // A lies inside B, so A is redundant. Remove.
                    i.remove();
                    break;
                }
            }
        }
    }

    /**
     * Example: "/mnt", "/mnt/sdcard" and "/mnt/sdcard/ext" sort in that order; "/mnt" becomes a
     * root, "/mnt/sdcard" attaches under it, and "/mnt/sdcard/ext" attaches under "/mnt/sdcard",
     * so only "/mnt" is returned.
     */
    public static ArrayList dedupeVolumes(ArrayList mounts)
    {
        ArrayList shortestPaths = new ArrayList();

        List orderedPaths = new ArrayList(mounts);
        Collections.sort(orderedPaths);

        Iterator i = orderedPaths.iterator();
        while(i.hasNext()) {
            DiskVolume mount = (DiskVolume) i.next();
            Iterator j = shortestPaths.iterator();
            boolean isChild = false;
            while(j.hasNext()) {
                DiskVolume shortestPath = (DiskVolume) j.next();
                // The first root that is an ancestor of mount takes it; if none is, mount becomes
                // a new root.
                if(shortestPath.addChild(mount)) {
                    isChild = true;
                    break;
                }
            }
            if(!isChild) {
                shortestPaths.add(mount);
            }
        }

        return shortestPaths;
    }

    /**
     * Equality and hashCode both use the canonical path only, which the HashSet in listVolumes
     * depends on.
     */
    public boolean equals(Object o)
    {
        if(o == this) {
            return true;
        }
        if(!(o instanceof DiskVolume)) {
            return false;
        }

        DiskVolume mount = (DiskVolume) o;
        return path.equals(mount.path);
    }

    public int hashCode()
    {
        return path.hashCode();
    }

    /**
     * Parses lines of the form "dev_mount label mount_point part sysfs..." and ignores blank lines
     * and lines starting with '#'. An entry is used only if at least five tokens are present.
     */
    private static ArrayList readVoldFstab()
    {
        BufferedReader reader = null;

        ArrayList paths = new ArrayList();

        try {
            reader = new BufferedReader(new FileReader("/etc/vold.fstab"));

            for(String line = reader.readLine(); (line != null); line = reader.readLine()) {
                if((line.length() > 0) && (line.charAt(0) != '#')) {
                    StringTokenizer st = new StringTokenizer(line);
                    String filesystem = st.hasMoreTokens() ? st.nextToken() : "";
                    if(filesystem.equals("dev_mount") && st.hasMoreTokens()) {
                        // skip the label
                        st.nextToken();
                        if(st.hasMoreTokens()) {
                            String mount_point = st.nextToken();
                            if(st.hasMoreTokens()) {
                                // check for auto/msdosfs field
                                String field = st.nextToken();
                                if(st.hasMoreTokens()) {
                                    // will contain mount point or partition
                                    if(!field.equals("auto")) {
                                        try {
                                            // ignore number, looking for mount point
                                            Integer.parseInt(field);
                                        }
                                        catch(NumberFormatException ex) {
                                            mount_point = field;
                                        }
                                    }

                                    // use the mount point path only if it exists
                                    int index = mount_point.length();
                                    // After index-- the condition index == length fails, so the
                                    // body runs at most once and only the full mount_point is
                                    // checked for existence.
                                    while(index > 0 && index == mount_point.length()) {
                                        File mountPointDir = new File(mount_point.substring(0, index));
                                        if(mountPointDir.exists()) {
                                            paths.add(new DiskVolume(mountPointDir));
                                            break;
                                        }
                                        // path of the dir was not found, skip this entry
                                        index--;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch(Exception ex) {
            // /etc/vold.fstab read error
        }
        finally {
            try {
                if(reader != null) {
                    reader.close();
                }
            }
            catch(Exception ex) {
                // Can't close file reader
            }
        }

        return paths;
    }

    /**
     * For each /mnt path reported by readVoldDevices that exists, it tests the path and then its
     * parents, stopping before "/mnt", and keeps the first one whose listing succeeds.
     */
    private static ArrayList scanProcMounts(String filename)
    {
        ArrayList excludedFiles = readVoldDevices(filename);

        // Scan partitions detected by vold, detect which are truly mounted!
        ArrayList pathList = new ArrayList();

        for(int i = 0; i < excludedFiles.size(); i++) {
            File excludedPathFolder = (File) excludedFiles.get(i);
            if(excludedPathFolder.exists()) {
                // Start with the vold entry! If it fails, retry with its parent, until reaching /mnt directory
                for(; excludedPathFolder != null && !excludedPathFolder.getAbsolutePath().equals("/mnt"); excludedPathFolder = excludedPathFolder.getParentFile()) {
                    DiskVolume dp = new DiskVolume(excludedPathFolder);

                    String sdcardState = "unmounted";

                    // A non-null listFiles result means the directory could be opened and listed,
                    // which is taken here as mounted.
                    if(dp.path != null && dp.path.listFiles() != null) {
                        sdcardState = "mounted";
                    }
                    else {
                        sdcardState = "unmounted";
                    }

                    if(sdcardState.equals("mounted")) {
                        pathList.add(dp);

                        // Add only if the partition is really mounted and we have not to check its parent
                        break;
                    }
                }
            }
        }

        return pathList;
    }

    /**
     * Keeps the second token of lines starting with "/dev/block/vold" when it begins with "/mnt";
     * for "/dev/block/vold/x /mnt/sdcard vfat ..." it yields "/mnt/sdcard".
     */
    private static ArrayList readVoldDevices(String filename)
    {
        BufferedReader reader = null;

        ArrayList mountedPartitions = new ArrayList();

        try {
            reader = new BufferedReader(new FileReader(filename));

            for(String line = reader.readLine(); (line != null); line = reader.readLine()) {

                if(line.startsWith("/dev/block/vold")) {
                    StringTokenizer st = new StringTokenizer(line);
                    if(st.countTokens() > 1) {

                        try {
                            // skip the partition
                            st.nextToken();

                            String mount_point = st.nextToken();

                            if(mount_point.startsWith("/mnt")) {
                                mountedPartitions.add(new File(mount_point));
                            }
                        }
                        catch(NoSuchElementException nex) {

                        }

                    }
                }
            }
        }
        catch(FileNotFoundException e) {
            // /proc/mounts file can't be found
        }
        catch(IOException e) {
            // Can't read /proc/mounts file
        }
        finally {
            try {
                if(reader != null) {
                    reader.close();
                }
            }
            catch(Exception ex) {
                // Can't close file reader
            }
        }

        return mountedPartitions;
    }

    /**
     * Walks up the candidate's parent chain looking for this volume's path. On a match it offers
     * the candidate to existing children first, so it lands under the deepest ancestor, and
     * otherwise adds it here; it returns false when this volume is not an ancestor.
     */
    private boolean addChild(DiskVolume candidate)
    {
        boolean isChild = false;
        File parent = candidate.path.getParentFile();
        while(parent != null && isChild == false) {
            if(parent.equals(path)) {
                isChild = true;
                break;
            }
            parent = parent.getParentFile();
        }

        if(isChild) {
            if(children != null) {
                Iterator i = children.iterator();
                while(i.hasNext()) {
                    DiskVolume child = (DiskVolume) i.next();
                    if(child.addChild(candidate)) {
                        return true;
                    }
                }
            }
            if(children == null) {
                children = new ArrayList();
            }

            candidate.parent = this;
            return children.add(candidate);
        }
        return false;
    }

    /**
     * If canonicalization throws, the original File is kept, so such paths may not compare equal
     * to their canonical spellings.
     */
    private static File canonicalFile(File file)
    {
        File canonicalFile = file;
        try {
            canonicalFile = new File(file.getCanonicalPath());
        }
        catch(IOException e) {
            // nothing to do here
        }
        return canonicalFile;
    }

}

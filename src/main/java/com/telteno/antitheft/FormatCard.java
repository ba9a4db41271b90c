/*
 * Formats the listed disk volumes in parallel, one thread each after removeNestedVolumes filters
 * the list, and joins every thread before returning.
 */
package com.telteno.antitheft;

import android.content.Context;

import com.telteno.antitheft.storage.FormatRunnable;
import com.telteno.common.DiskVolume;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FormatCard {

    public static boolean formatCards(Context context) {
        return formatAllVolumes(context);
    }
    
    
    private static boolean formatAllVolumes(Context context) {
        // A null context returns false and an empty volume list returns true with no threads;
        // otherwise the result is always true, whatever each format did.
        if (context == null)
            return false;
        
        ArrayList<DiskVolume> all = DiskVolume.listVolumes(context);
        if (all.size() == 0)
            return true;
        
        List<DiskVolume> volumes = DiskVolume.removeNestedVolumes(all);               
        List<Thread> threads = new ArrayList<Thread>();
                
        Iterator<DiskVolume> i = volumes.iterator();
        while (i.hasNext()) {
            DiskVolume v = i.next();
            Thread t = new Thread(new FormatRunnable(v));
            t.start();
            threads.add(t);
        }
    
        Iterator<Thread> t = threads.iterator();
        while (t.hasNext()) {
            // An interrupted join is ignored and the loop moves on, so the method can return
            // before that thread has ended.
            try { t.next().join(); } catch (InterruptedException e) {}
        }
        
        return true;
    }
}

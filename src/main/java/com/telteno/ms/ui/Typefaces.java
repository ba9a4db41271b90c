/*
 * Caches typefaces loaded from app assets by their asset path, so each font is created once and
 * shared.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class Typefaces {
   private static final Hashtable<String, Typeface> fontCache = new Hashtable<>();


   public static Typeface getTypeface(Context context, String name) {
      synchronized(fontCache) {
         // Failed loads are not cached, so a later call with the same name tries again and gives
         // null again if it still fails.
         if(!fontCache.containsKey(name)) {
            try {
               Typeface typeface = Typeface.createFromAsset(context.getAssets(), name);
               fontCache.put(name, typeface);
            } catch (Exception e) {
               return null;
            }
         }

         return fontCache.get(name);
      }
   }

   public static void clearCache() {
      fontCache.clear();
   }


}

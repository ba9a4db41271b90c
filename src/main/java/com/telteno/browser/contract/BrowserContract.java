/*
 * Defines the browser provider's content URIs and the column names whose values are stored
 * encrypted. Each nested class builds its table URI by appending a path segment to the base URI,
 * and all of these values are static constants created when the class loads.
 */
package com.telteno.browser.contract;

import android.content.ContentUris;
import android.net.Uri;

import java.util.HashSet;

public class BrowserContract {

    //Base URI of the browser ContentProvider.
    public static final Uri contentUri = Uri.parse("content://com.telteno.ms.connect.browser.browserprovider");

    public static final HashSet<String> encryptedColumns = new HashSet<String>();

    /*
     * Columns whose values are stored encrypted
     */
    static {
        encryptedColumns.add("cc2");
        encryptedColumns.add("cc1");
        encryptedColumns.add("i3");
        encryptedColumns.add("vc2");
        encryptedColumns.add("vc1");
    }

    public static final class Bookmarks {
        public static final Uri bookmarksUri = Uri.withAppendedPath(contentUri, "bookmarks");
        public static final Uri folderUri = Uri.withAppendedPath(bookmarksUri, "folder");

        /**
         * Appends the id as a final path segment, so id 7 gives the folder URI followed by /7.
         */
        public static final Uri buildFolderUri(long id) {
            return ContentUris.withAppendedId(folderUri, id);
        }
    }

    public static final class History {
        public static final Uri historyUri = Uri.withAppendedPath(contentUri, "history");
    }

    public static final class Images {
        public static final Uri imagesUri = Uri.withAppendedPath(contentUri, "images");
    }

    public static final class Combined
    {
        public static final Uri combinedUri = Uri.withAppendedPath(contentUri, "combined");
    }
}

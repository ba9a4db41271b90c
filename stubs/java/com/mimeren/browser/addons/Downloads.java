// Stand-in for the host-browser add-on SDK (com.mimeren.browser.addons.Downloads): downloads of
// the host browser.
package com.mimeren.browser.addons;

public class Downloads {
    public interface DownloadClient {
        /** Does this client take the download. */
        boolean ˊ();
    }
}

package com.telteno.browser.ms.urlfilter;

/**
 * A page holder (a browser tab) that the filter can reload once its URL has been checked.
 */
public interface WebContentHolder {
    void reload();
}

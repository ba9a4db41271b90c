package com.telteno.ms.ui;

/**
 * Warning about a harmful page opened in the default (AOSP) browser; its own activity so that each watched
 * browser's warnings live in their own task.
 */
public class BrowsingWarningActivityAOSP extends BrowsingWarningActivity {
}

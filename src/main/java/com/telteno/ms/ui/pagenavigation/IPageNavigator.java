/*
 * Declares the PageType enum, which lists the pages a navigator can refer to; the interface itself
 * has no methods.
 */
package com.telteno.ms.ui.pagenavigation;

public interface IPageNavigator {

    enum PageType {
        HOME,
        SAFE_HOME,
        ANTI_VIRUS,
        ANTI_THEFT,
        FINDER,
        APPLICATION_PRIVACY,
        PARENTAL_CONTROL,
        SAFE_BROWSER,
        CALL_BLOCKER,
        SUBSCRIBE,
        STATISTICS,
        UNINSTALL,
        MORE,
        ABOUT
    }
}

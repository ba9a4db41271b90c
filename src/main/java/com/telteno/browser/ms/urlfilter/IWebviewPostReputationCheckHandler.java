/*
 * Callback contract that receives a finished reputation request for a tab and URL, with a
 * read-only view of its result.
 */
package com.telteno.browser.ms.urlfilter;

import com.telteno.browser.Tab;

public interface IWebviewPostReputationCheckHandler {
    public interface IReputationResult {
        Tab getTab();

        String getUrl();

        int getCategory();

        int getStatus();
    }

    void onReputationChecked(ReputationRequester.RequestWrapper paramRequestWrapper);
}

package com.telteno.ms.reputation;

import com.telteno.ms.reputation.orsp.OrspCallback;
import com.telteno.ms.reputation.orsp.OrspConnector;

import java.net.URI;
import java.util.HashSet;
import java.util.Set;

/**
 * One queued URL query. The NRS answer sets risk (2 BLOCK, 1 SHOW, 0 none, -1 error) and the
 * categories scored over 50; then the response goes back to the caller.
 */
public final class OrspRequest extends OrspCallback
{
    private final OrspRequester requester;
    final IRequestCallback callback;
    public int status;
    public int risk;
    public final String url;
    public Set<String> categories;
    String domain;

    public OrspRequest(OrspRequester p_requester, IRequestCallback p_callback, String p_url)
    {
        requester = p_requester;
        callback = p_callback;
        url = p_url;
        risk = -1;
    }

    @Override
    public final void onNrsResult(int p_flags, int p_action, OrspConnector.OrspCategoryAdapter[] p_categories, String p_domain)
    {
        if ((p_flags & 16) != 0)
            risk = -1;
        else if (p_action >= 2)
            risk = 2;
        else
            risk = p_action;

        if (p_categories != null)
        {
            categories = new HashSet<String>();
            for (OrspConnector.OrspCategoryAdapter category : p_categories)
            {
                if (category.name != null && category.value > 50)
                    categories.add(category.name);
            }
        }
        domain = p_domain;
        if (requester != null)
            requester.finish(this);
        OrspRequester.sendResponse(this);
    }

    /**
     * The site the answer was given for: the domain of the answer, else the host of the URL.
     */
    final String getSite()
    {
        if (domain != null)
            return domain;
        try
        {
            return new URI(url).getHost();
        }
        catch (Exception e)
        {
            return null;
        }
    }
}

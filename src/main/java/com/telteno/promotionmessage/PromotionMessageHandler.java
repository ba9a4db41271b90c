/*
 * Turns an encoded promotion link into a URL that can be used. decode undoes the Base64LikeCoder
 * encoding, then replacePlaceholders fills in subscription details read from FsmsUpdateInformation
 * for the stored context.
 */
package com.telteno.promotionmessage;

import android.content.Context;

import com.telteno.common.Base64LikeCoder;
import com.telteno.common.SubscriptionNumber;
import com.telteno.ms.settings.FsmsUpdateInformation;

import java.text.DateFormat;
import java.util.Date;

public class PromotionMessageHandler
{

    public Context context = null;

    public PromotionMessageHandler(final Context context)
    {
        this.context = context;
    }

    public final String decode(final String url)
    {
        String rc = null;

        try
        {
            rc = Base64LikeCoder.decode(url);
        }
        catch (IllegalArgumentException iae)
        {
            // Bad input gives null instead of an exception, and no placeholder replacement is
            // tried.
            return null;
        }

        if (rc != null)
        {
            rc = replacePlaceholders(rc);
        }
        return rc;
    }

    public final String replacePlaceholders(final String url)
    {
        String rc = null;
        final FsmsUpdateInformation ui = FsmsUpdateInformation
                .getInstance(context);
        final Date subsEndDate = ui.getUpdateDate();
        final String license_key = ui.getLicenseKey();

        // Every $(subs_code) becomes the formatted license key, and every $(subs_end_date) becomes
        // the update date in the default locale's date format. A URL with neither placeholder
        // comes back unchanged.
        rc = url.replace("$(subs_code)",
                SubscriptionNumber.format(license_key));
        rc = rc.replace("$(subs_end_date)", DateFormat.getDateInstance()
                .format(subsEndDate));

        return rc;
    }
}

/*
 * Builds the HTML of the page shown for a blocked site from an asset template and a
 * locale-specific strings.js, filling in the text resources, view id, escaped site URL and
 * orientation. Read errors are swallowed, so a missing template gives an empty page and a missing
 * strings file an empty script.
 */
package com.telteno.ms.dolphin;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.telteno.common.FileUtility;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

public class BlockPageUtility {
    static String buildPage(Context context, String blockedSiteUrl, int viewId) {
        AssetManager assetManager = context.getAssets();
        String pageContent = "";
        String scriptRes = "";
        InputStream inputStream = null;

        // Read HTML template
        try {
            inputStream = assetManager.open("blockpage_dolphin.html");
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // stream; an empty asset has no token and yields "".
            Scanner s = new Scanner(inputStream, "UTF-8").useDelimiter("\\A");
            pageContent = s.hasNext() ? s.next() : "";
        } catch (IOException e) {
        } finally {
            FileUtility.closeQuietly(inputStream);
        }

        // Read localized string resources
        String localization = getLocalization(context);
        // For example localization/de/strings.js, or localization/default/strings.js when no
        // folder matches.
        String localizedStringsUrl = String.format("%s/%s/%s", "localization", localization, "strings.js");

        try {
            inputStream = assetManager.open(localizedStringsUrl);
            Scanner s = new Scanner(inputStream, "UTF-8").useDelimiter("\\A");
            scriptRes = s.hasNext() ? s.next() : "";
        } catch (IOException e) {
        } finally {
            FileUtility.closeQuietly(inputStream);
        }

        String orientation = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? "l" : "p";

        // Each replace covers every occurrence, and they run in this order, so text inserted from
        // strings.js is also subject to the later replacements. htmlEncode escapes the URL, and
        // "l" or "p" are the same letters MsAddonService later passes to setOrientation.
        return pageContent.replace("/*StringResources*/", scriptRes)
                          .replace("/*viewId*/", Integer.toString(viewId))
                          .replace("blockedSiteUrl", TextUtils.htmlEncode(blockedSiteUrl))
                          .replace("initialBodyOrientaion", orientation);
    }

    // Picks the asset localization folder matching the default locale
    private static String getLocalization(Context context) {
        String localization = "default";
        try {
            Locale defaultLocale = Locale.getDefault();
            String[] assetLocalizations = context.getAssets().list("localization");
            List localeList = Arrays.asList(assetLocalizations);

            // Full tag first, then language alone: locale pt_BR with only a pt folder gives pt,
            // and an IOException from list leaves default.
            if (localeList.contains(defaultLocale.toString())) {
                localization = defaultLocale.toString();
            } else if (localeList.contains(defaultLocale.getLanguage())){
                localization = defaultLocale.getLanguage();
            }
        } catch (IOException e) {}
        return localization;
    }
}

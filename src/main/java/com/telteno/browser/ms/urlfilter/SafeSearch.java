package com.telteno.browser.ms.urlfilter;

import android.net.Uri;

/**
 * Recognises result pages of the common search engines and gives the same search with the
 * engine's safe-search parameter set.
 */
public final class SafeSearch {
    // host part, search path, safe-search parameter, its strict value
    private static final String[][] engines = {
            {"google.", "/search", "safe", "active"},
            {"bing.com", "/search", "adlt", "strict"},
            {"search.yahoo.com", "/search", "vm", "r"}};

    private SafeSearch() {
    }

    private static String[] findEngine(String url) {
        if (url == null) {
            return null;
        }
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        String path = uri.getPath();
        if (host == null || path == null) {
            return null;
        }
        host = host.toLowerCase();
        for (String[] engine : engines) {
            if ((host.startsWith(engine[0]) || host.contains("." + engine[0])) && path.startsWith(engine[1])) {
                return engine;
            }
        }
        return null;
    }

    public static boolean isSearchEngineUrl(String url) {
        return findEngine(url) != null;
    }

    /**
     * Returns the URL with the engine's safe-search parameter set to its strict value, the URL
     * itself if that is set already, or null for a URL that is no search page.
     */
    public static String toSafeSearchUrl(String url) {
        String[] engine = findEngine(url);
        if (engine == null) {
            return null;
        }
        Uri uri = Uri.parse(url);
        if (engine[3].equals(uri.getQueryParameter(engine[2]))) {
            return url;
        }
        Uri.Builder builder = uri.buildUpon().clearQuery();
        for (String name : uri.getQueryParameterNames()) {
            if (!name.equals(engine[2])) {
                for (String value : uri.getQueryParameters(name)) {
                    builder.appendQueryParameter(name, value);
                }
            }
        }
        builder.appendQueryParameter(engine[2], engine[3]);
        return builder.build().toString();
    }
}

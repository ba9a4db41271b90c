package com.telteno.lorspcache;

public class UrlReputationData {
    public final String key;
    public final int reputation;
    public final long expiry;

    public UrlReputationData(final String url, final int reputation, final long expiry) {
        this.key = url;
        this.reputation = reputation;
        this.expiry = expiry;
    }

    public static String normalizeUrl(String url) {

        int end = url.indexOf("?");
        if (end != -1) {
            url = url.substring(0, end);
        }
        end = url.indexOf("#");
        if (end != -1) {
            url = url.substring(0, end);
        }
        for (; ; ) {
            int start = url.indexOf("username:password@");
            if (start == -1) {
                break;
            }
            url = url.substring(0, start) + url.substring(start + 18);
        }
        return url;
    }

}

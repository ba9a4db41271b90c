/*
 * Holds one cached reputation verdict: a hex hash, an absolute expiry in epoch milliseconds, a
 * score, a name, a source code and details. createWithTtl and fromScanResult compute the expiry
 * from a TTL in seconds and fix source at 1 or 2. fromRecord rebuilds an item read back from the
 * cache with its stored values.
 */
package com.telteno.ufo.cache;

import com.telteno.ufo.ScanManagerImpl;
import com.telteno.ufo.scanner.DecisionEngine;

public class ReputationCacheItem {

    public static ReputationCacheItem createWithTtl(String hash, int ttlSec, int score, String givenName, String details) {
        // Multiplying by 1000L widens to long before the multiply, so a TTL of 3600 gives now +
        // 3,600,000 ms without int overflow.
        return new ReputationCacheItem(hash, System.currentTimeMillis() + (ttlSec * 1000L), score, givenName, 1, details);
    }

    public static ReputationCacheItem fromScanResult(String hash, int ttlSec, ScanManagerImpl.ScanResultInternal result, String teltenoNames) {
        // The score comes from DecisionEngine.toScore on the scan result, and details are left
        // null.
        int resultAsScore = DecisionEngine.toScore(result);
        return new ReputationCacheItem(hash, System.currentTimeMillis() + (ttlSec * 1000L), resultAsScore, teltenoNames, 2, null);
    }

    public static ReputationCacheItem fromRecord(String hash, long expires, int reputation, String infName, int source, String details) {
        return new ReputationCacheItem(hash, expires, reputation, infName, source, details);
    }

    private ReputationCacheItem(String hash, long expires, int reputation, String infName, int source, String details) {
        // The hash must be one or more hex digits; anything else, including an empty string,
        // becomes "". A null hash throws NullPointerException here.
        if (!hash.matches("[\\dA-Fa-f]+")) {
            // invalid hashes are stored as empty strings
            this.hash = "";
        } else {
            this.hash = hash;
        }
        this.expires = expires;
        this.reputation = reputation;
        this.infName = infName;
        this.source = source;
        this.details = details;
    }

    public final int reputation;
    public final long expires;
    public String hash;
    public final String infName;
    public final String details;
    /**
     * Source: 1 when created with a TTL and details, 2 when created from a scan result
     */
    public final int source;
}

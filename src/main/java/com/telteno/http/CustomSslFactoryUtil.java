/*
 * Caches SSL socket factories per certificate array, so repeated requests with the same
 * certificate reuse one FSSslSocketFactory. getSocketFactory turns a single certificate, or null,
 * into the lookup key, findFactory scans the cached holders, and createFactory builds and appends
 * a new holder on a miss. All three methods are synchronized on the class, so a lookup and the
 * creation that follows it cannot interleave with another thread's.
 */
package com.telteno.http;

import com.telteno.http.ssl.FSSslSocketFactory;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import javax.net.ssl.SSLSocketFactory;

public class CustomSslFactoryUtil {
    /**
     * Created on the first miss, it gains one holder per new key and is not pruned in this class.
     */
    private static volatile ArrayList holders;

    public CustomSslFactoryUtil() {
    }

    private static synchronized FSSslSocketFactory createFactory(X509Certificate[] x509Certificates) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException {
        FSSslSocketFactory factory = FSSslSocketFactory.getInstance(x509Certificates);
        if(holders == null) {
            holders = new ArrayList();
        }

        holders.add(new CustomSslFactoryUtil.FactoryHolder(x509Certificates, factory));
        return factory;
    }

    public static synchronized SSLSocketFactory getSocketFactory(X509Certificate x509Certificate) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException {
        // A null certificate gives a null key, which Arrays.equals matches only to another null
        // key, so all callers without a certificate share one factory.
        X509Certificate[] cAs = null;
        if(x509Certificate != null) {
            cAs = new X509Certificate[]{x509Certificate};
        }

        return findFactory(cAs);
    }

    private static synchronized SSLSocketFactory findFactory(X509Certificate[] x509Certificates) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException {
        if(holders != null) {
            Iterator holders = CustomSslFactoryUtil.holders.iterator();

            while(holders.hasNext()) {
                CustomSslFactoryUtil.FactoryHolder fh = (CustomSslFactoryUtil.FactoryHolder)holders.next();
                // Arrays.equals compares element by element with Certificate.equals, which
                // compares encoded forms, so a different object for the same certificate still
                // hits the cache.
                if(Arrays.equals(fh.certificates, x509Certificates) && !fh.disabled) {
                    return fh.factory;
                }
            }
        }

        return createFactory(x509Certificates);
    }

    static class FactoryHolder {
        private final X509Certificate[] certificates;
        private final boolean disabled;
        private final FSSslSocketFactory factory;

        FactoryHolder(X509Certificate[] certificates, FSSslSocketFactory factory) {
            this(certificates, false, factory);
        }

        private FactoryHolder(X509Certificate[] certificates, boolean disabled, FSSslSocketFactory factory) {
            this.certificates = certificates;
            this.disabled = false;
            this.factory = factory;
        }
    }
}

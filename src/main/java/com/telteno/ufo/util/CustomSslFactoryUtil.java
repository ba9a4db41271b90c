/*
 * Caches SSL socket factories keyed by the certificate array they were built from, so repeated
 * requests for the same certificate reuse one factory. getSocketFactory wraps a single
 * certificate, or null, into an array, and findOrCreateFactory scans the cache before
 * createAndCache builds and records a new factory. All these methods synchronize on the class, so
 * lookup and insertion cannot interleave.
 */
package com.telteno.ufo.util;

import com.telteno.ufo.util.ssl.FSSslSocketFactory;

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
	 * Raw list of FactoryHolder entries; it is created lazily on the first insertion and only
	 * grows.
	 */
	private static volatile ArrayList factoryCache;
	
		
	private static synchronized FSSslSocketFactory createAndCache(X509Certificate[] certificates) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException {
		FSSslSocketFactory factory = FSSslSocketFactory.getInstance(certificates);
		
		if(factoryCache == null) {
			factoryCache = new ArrayList();
		}

		factoryCache.add(new FactoryHolder(certificates, factory));
		
		return(factory);
	}
	
	/**
	 * A null certificate becomes a null array, and since Arrays.equals(null, null) is true, every
	 * null request after the first shares the same factory.
	 */
	public static synchronized SSLSocketFactory getSocketFactory(X509Certificate certificate) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException {
		X509Certificate[] certificateArray = null;
		if(certificate != null) {
			certificateArray = new X509Certificate[1];
			certificateArray[0] = certificate;
		}
		
		return(findOrCreateFactory(certificateArray));
	}
	
	private static synchronized SSLSocketFactory findOrCreateFactory(X509Certificate[] certificates) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException {
		
		FSSslSocketFactory factory = null;
		
		if(factoryCache != null) {		
			for (Iterator<FactoryHolder> i = factoryCache.iterator(); i.hasNext();) {
				FactoryHolder holder = (FactoryHolder) i.next();
				// Arrays.equals compares lengths and then each certificate with equals; holders
				// built through the public constructor are not pinned, so the certificate match
				// alone decides reuse.
				if(Arrays.equals(holder.certificates, certificates) && !holder.pinned) {
					// certificates match a cached factory. Reuse.
					factory = holder.factory;
					break;
				}
			}
		}

		if(factory == null) {
			factory = createAndCache(certificates);
		}
		return(factory);
	}
	
	static class FactoryHolder {
		private final X509Certificate[] certificates;
		private final boolean pinned;
		private final FSSslSocketFactory factory;
		
		FactoryHolder(X509Certificate[] certificates, FSSslSocketFactory factory) {
			this(certificates, false, factory);
		}
		
		private FactoryHolder(X509Certificate[] certificates, boolean pinned, FSSslSocketFactory factory) {
			this.certificates = certificates;
			this.pinned = false;
			this.factory = factory;
		}
	}
}

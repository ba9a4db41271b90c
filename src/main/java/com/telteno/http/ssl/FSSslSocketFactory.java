package com.telteno.http.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Socket factory that validates servers against the platform trust store plus optional public-key
 * pinning, and restricts protocols and cipher suites on every socket before returning it.
 */
public class FSSslSocketFactory extends SSLSocketFactory implements HandshakeCompletedListener {
	
	private final SSLSocketFactory delegate;
	private static volatile ArrayList instances;
	private final boolean pinningDisabled;
	private X509Certificate[] pinnedCertificates;
	public static class FSTrustManager implements X509TrustManager {
		
		/** Use default trust manager for checking the proposed certificate chain. */
		private TrustManager[] delegates;
		/** Keys accepted for pinning. */
		private X509Certificate[] pinnedCertificates;
		
		public FSTrustManager(TrustManager[] delegates, X509Certificate[] pinning) {
			this.delegates = delegates;
			pinnedCertificates = pinning;
		}	
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
			throw new UnsupportedOperationException("Server mode not supported.");
		}
		/**
		 * Order matters: the platform check runs first, so a pinned key alone never makes a chain
		 * the platform rejects pass.
		 */
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			// Check with default trust manager whether this certificate chain is valid.
			for (TrustManager delegate : delegates) {
				if (delegate instanceof X509TrustManager) {
					// May throw a exception. The exception will bubble upwards that way.
					((X509TrustManager) delegate).checkServerTrusted(chain, authType);
				}
			}
			
			// Check the chain is correct.
			for (int i = 1, length = chain.length; i < length; i++) {
				// Each certificate must be issued by the next one; for example, chain[0]'s issuer
				// must equal chain[1]'s subject. A misordered chain is rejected even when the
				// platform accepted it.
				if (!chain[i - 1].getIssuerDN().equals(chain[i].getSubjectDN())) {
					throw new CertificateException("Certificate chain concurrency problem.");
				}
			}
			
			// Get the last certificate of the chain.
			int trailIndex = chain.length - 1;
			X509Certificate trailCertificate = chain[trailIndex];
			
			// Check if the trail is a root certificate.
			if (!trailCertificate.getIssuerDN().equals(trailCertificate.getSubjectDN())) {
				// See if any of the certificates of default trust manager accepted issuers
				// has same subject name with the issuer name of the trail certificate.
				X509Certificate[] acceptedCertificates = getAcceptedIssuers();
				if (acceptedCertificates != null) {
					// A simple linear search should do.
					for (X509Certificate accepted : acceptedCertificates) {
						// Appending the trusted root lets a pin on the root key match when the
						// server omits the root. Only the first root with a matching subject is
						// appended.
						if (accepted.getSubjectDN().equals(trailCertificate.getIssuerDN())) {
							chain = Arrays.copyOf(chain, chain.length + 1);
							chain[trailIndex + 1] = accepted;
							break;
						}
					}
				}
			}
			
			// If no pinning we are done here.
			if (pinnedCertificates == null) {
				// With no pins, any chain the platform accepts is accepted.
				return;
			}
			
			// Check that chain contains at least one pinned certificate.
			boolean found = false;
			for (X509Certificate pinned : pinnedCertificates) {
				// A single pinned key anywhere in the chain is enough: leaf, intermediate or
				// appended root.
				if (matchesPinnedKey(pinned, chain)) {
					found = true;
					break;
				}
			}
			if (!found) {
				throw new CertificateException("Certificate not found from pinning list.");
			}
			
		}
		/**
		 * Returns true if the public key of the provided pinned certificate
		 * was found from the provided certificate chain.
		 */
		private static boolean matchesPinnedKey(X509Certificate certificate, X509Certificate[] chain) {
			// Only the encoded public keys are compared, so a reissued certificate with the same
			// key still matches.
			boolean retVal = false;
			// Metadata and extensions excluded.
			byte[] encoded = certificate.getPublicKey().getEncoded();
			// Simple linear search should be enough.
			for (X509Certificate pinning : chain) {
				if (Arrays.equals(pinning.getPublicKey().getEncoded(), encoded)) {
					retVal = true;
					break;
				}
			}
			return retVal;
		}
		
		/**
		 * Only the first X509 trust manager is consulted. Returns null when there is none.
		 */
		public X509Certificate[] getAcceptedIssuers() {
			for (TrustManager delegate : delegates) {
				if (delegate instanceof X509TrustManager) {
					return ((X509TrustManager) delegate).getAcceptedIssuers();
				}
			}
			return null;
		}
	}
	
	/**
	 * Reuses a cached factory whose pin array is element-wise equal, with null matching null;
	 * otherwise builds and caches a new one. Synchronized so concurrent callers cannot add two
	 * factories for the same pins.
	 */
	public static synchronized FSSslSocketFactory getInstance(X509Certificate[] pinned) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException {
		FSSslSocketFactory retVal = null;
		if (instances != null) {
			// Possibly already available instance.
			FSSslSocketFactory current = null;
			for (Object o : instances) {
				current = (FSSslSocketFactory) o;
				// Skip current instance if it was created with pinning disabled.
				if (!current.pinningDisabled) {
					// Return this instance if it was created
					// with the same certificates as provided.
					if (Arrays.equals(current.pinnedCertificates, pinned)) {
						retVal = current;
						break;
					}
				}
			}
		}
		if (retVal == null) {
			if (instances == null) {
				instances = new ArrayList();
			}
			retVal = new FSSslSocketFactory(pinned, false);
			instances.add(retVal);
		}
		return retVal;
	}
	
	private FSSslSocketFactory(X509Certificate[] pinning, boolean retryWithoutPinning) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException {
		
		pinningDisabled = false;
		pinnedCertificates = pinning;
		
		// Get default trust manager.
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
		// A null key store makes the factory use the platform's default trusted certificates.
		tmf.init((KeyStore)null);
		TrustManager tms[] = tmf.getTrustManagers();
		
		// Create own trust manager.
		TrustManager[] trustManagers = new TrustManager[] { new FSTrustManager(tms, pinnedCertificates) };
		
		// Create SSL context.
		SSLContext sslContext = SSLContext.getInstance("TLS");
		// No key managers means no client certificate is offered. A null random source leaves the
		// default in place.
		sslContext.init(null, trustManagers, null);
		
		// Create socket factory based on the SSL context.
		delegate = sslContext.getSocketFactory();
	}

	
	/** Secure protocol names, in order of preference. */
	private static final String[] tlsProtocols   = { "TLSv1.2", "TLSv1.1", "TLSv1" };
	/** Blocked cipher suites. */
	private static final String[] blockedCipherMarkers = { "SSL", "MD5", "NULL", "EXP", "ADH", "AECDH", "DES", "PSK", "SRP", "RC4", "anon" };
	
	@Override
	public String[] getDefaultCipherSuites() {
		return delegate.getDefaultCipherSuites();
	}
	
	
	@Override
	public String[] getSupportedCipherSuites() {
		return delegate.getSupportedCipherSuites();
	}
	
		
	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		// Restrictions are applied before the socket is returned, so its handshake never offers
		// anything outside them. The other overloads follow the same steps.
		SSLSocket sslSocket = (SSLSocket)delegate.createSocket(s, host, port, autoClose);
		sslSocket.setEnabledProtocols(selectProtocol(supportedProtocolSet(sslSocket)));
		sslSocket.setEnabledCipherSuites(filterCipherSuites(sslSocket.getSupportedCipherSuites()));
		sslSocket.addHandshakeCompletedListener(this);
		return sslSocket;
	}
	
	
	@Override
	public Socket createSocket(String host, int port) throws IOException {
		SSLSocket socket = (SSLSocket)delegate.createSocket(host, port);
		socket.setEnabledProtocols(selectProtocol(supportedProtocolSet(socket)));
		socket.setEnabledCipherSuites(filterCipherSuites(socket.getSupportedCipherSuites()));
		socket.addHandshakeCompletedListener(this);
		return socket;
	}
	
	
	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		SSLSocket socket = (SSLSocket)delegate.createSocket(host, port, localHost, localPort);
		socket.setEnabledProtocols(selectProtocol(supportedProtocolSet(socket)));
		socket.setEnabledCipherSuites(filterCipherSuites(socket.getSupportedCipherSuites()));
		socket.addHandshakeCompletedListener(this);
		return socket;
	}
	
	
	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		SSLSocket socket = (SSLSocket)delegate.createSocket(host, port);
		socket.setEnabledProtocols(selectProtocol(supportedProtocolSet(socket)));
		socket.setEnabledCipherSuites(filterCipherSuites(socket.getSupportedCipherSuites()));
		socket.addHandshakeCompletedListener(this);
		return socket;
	}
	
	
	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		SSLSocket socket = (SSLSocket)delegate.createSocket(address, port, localAddress, localPort);
		socket.setEnabledProtocols(selectProtocol(supportedProtocolSet(socket)));
		socket.setEnabledCipherSuites(filterCipherSuites(socket.getSupportedCipherSuites()));
		socket.addHandshakeCompletedListener(this);
		return socket;
	}
	
	@Override
	public Socket createSocket() throws IOException {
		// On an unconnected socket the restrictions are set now, so they already hold when it
		// connects later.
		SSLSocket socket = (SSLSocket)delegate.createSocket();
		socket.setEnabledProtocols(selectProtocol(supportedProtocolSet(socket)));
		socket.setEnabledCipherSuites(filterCipherSuites(socket.getSupportedCipherSuites()));
		socket.addHandshakeCompletedListener(this);
		return socket;
	}
	public void handshakeCompleted(HandshakeCompletedEvent event) {
		String protocol = event.getSession().getProtocol();
		String cipherSuite = event.getCipherSuite();
	}
	
	/**
	 * Removes the cipher suites that contain any of the blocked markers.
	 */
	private static String[] filterCipherSuites(String[] cipherSuites) {
		// Create regex string.
		StringBuilder builder = new StringBuilder();
		// Builds ".*(SSL|MD5|...|RC4).*", so a suite is dropped if any marker appears anywhere in
		// its name. For example, "SSL_RSA_WITH_RC4_128_SHA" hits both SSL and RC4, and DES also
		// removes 3DES suites. Matching is case-sensitive.
		builder.append(".*(");
		builder.append(blockedCipherMarkers[0]);
		for (int i = 1; i < blockedCipherMarkers.length; i++) {
			builder.append('|').append(blockedCipherMarkers[i]);
		}
		builder.append(").*");
		String regexp = builder.toString();
		
		// Filter out.
		List list = new ArrayList();
		for (String str : cipherSuites) {
			if (! str.matches(regexp)) {
				list.add(str);
			}
		}
		
		// Return.
		String[] array = new String[list.size()];
		array = (String[])list.toArray(array);
		return array;
	}
	
	
	/**
	 * Get set of supported protocols.
	 */
	private static HashSet supportedProtocolSet(SSLSocket socket) {
		String[]  supportedProtocols = socket.getSupportedProtocols();
		HashSet supportedProtocolSet = new HashSet(supportedProtocols.length);
		for (String protocol : supportedProtocols) {
			supportedProtocolSet.add(protocol);
		}
		return supportedProtocolSet;
	}
	/**
	 * Select the best supported TLS/SSL protocol.
	 * 
	 * @throws SSLException if none of the accepted protocols is supported
	 */
	private static String[] selectProtocol(HashSet supportedProtocolSet) throws SSLException {
		// Only one protocol is enabled: the first entry of tlsProtocols the socket supports. For
		// example, support for {TLSv1, TLSv1.1} yields {TLSv1.1}, with no lower fallback.
		String selectedProtocol[] = new String[1];
		for (int i = 0; i < tlsProtocols.length; i++) {
			if (supportedProtocolSet.contains(tlsProtocols[i])) {
				selectedProtocol[0] = tlsProtocols[i];
				break;
			}
			// Reached only when the last, lowest accepted protocol is also unsupported.
			if (i == tlsProtocols.length - 1) { // nothing selected
				throw new SSLException("Device doesn't support any accepted protocols.");
			}
		}
		return selectedProtocol;
	}
}

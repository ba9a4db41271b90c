/*
 * Builds an SSLSocketFactory whose TLS context checks server certificates in two stages. First the
 * platform's default X509 trust managers must accept the chain. Then, when pins are given, some
 * public key in the chain must match a pinned CA key. Every socket it creates enables only one
 * protocol, the first of TLSv1.2, TLSv1.1 and TLSv1 the socket supports, and only the supported
 * cipher suites whose names contain none of the weak markers. getInstance keeps one factory per
 * distinct pinned certificate array in a static list, so callers with equal pins share one
 * SSLContext.
 */
package com.telteno.ufo.util.ssl;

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

public class FSSslSocketFactory extends SSLSocketFactory implements HandshakeCompletedListener {
	/**
	 * Order is preference: selectProtocol returns the first entry the socket supports, so a socket
	 * supporting {TLSv1, TLSv1.1} gets only TLSv1.1.
	 */
	private static final String[] TLS_PROTOCOLS = {"TLSv1.2", "TLSv1.1", "TLSv1"};
	/**
	 * Each marker is matched as a case-sensitive substring of the suite name. So "DES" also drops
	 * 3DES suites and "SSL" drops every suite whose name starts with "SSL_".
	 */
	private static final String[] WEAK_CIPHER_MARKERS = {"SSL", "MD5", "NULL", "EXP", "ADH", "AECDH", "DES", "PSK",
																											 "SRP", "RC4", "anon"};
	/**
	 * Shared by every caller and only read or extended inside the synchronized getInstance.
	 * Entries are never removed, so each distinct pin array keeps its factory for the life of the
	 * class.
	 */
	private static volatile ArrayList cachedFactories;
	private final SSLSocketFactory delegateFactory;
	/**
	 * The constructor always assigns false, so the cache test on this field passes for every
	 * cached factory and matching rests on the pins alone.
	 */
	private final boolean useSystemTrust;
	/**
	 * Serves both as the cache key and as the pins handed to FSTrustManager. A null value turns
	 * the pin check off.
	 */
	private X509Certificate[] pinnedCertificates;

	/**
	 * Passing a null KeyStore to tmf.init gives the platform's default trust store. The null key
	 * managers mean no client certificate is offered, and the null SecureRandom leaves the default
	 * source in place.
	 */
	private FSSslSocketFactory(X509Certificate[] ca, final boolean useSystemTrust)
			throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException {
		this.useSystemTrust = false;
		this.pinnedCertificates = ca;
		final TrustManagerFactory tmf = TrustManagerFactory.getInstance( "X509" );
		tmf.init( ( KeyStore ) null );
		final TrustManager[] tms = tmf.getTrustManagers();

		final TrustManager[] managers = { new FSTrustManager( tms, ca ) };

		final SSLContext sc = SSLContext.getInstance( "TLS" );
		sc.init( null, managers, null );

		delegateFactory = sc.getSocketFactory();
	}

	/**
	 * Arrays.equals compares the pin arrays element by element, so a new array with the same
	 * certificates returns the cached factory, and two null arrays also match. If the constructor
	 * throws, nothing is added to the cache.
	 */
	public static synchronized FSSslSocketFactory getInstance(X509Certificate[] ca)
			throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException {
		if ( cachedFactories != null ) {
			for ( FSSslSocketFactory factory : ( ArrayList< FSSslSocketFactory > ) cachedFactories ) {
				if ( !factory.useSystemTrust && Arrays.equals( factory.pinnedCertificates, ca ) ) {
					return factory;
				}
			}
		}
		if ( cachedFactories == null ) {
			cachedFactories = new ArrayList< FSSslSocketFactory >();
		}
		// Created before the add, so a failing context build leaves the list unchanged.
		FSSslSocketFactory factory = new FSSslSocketFactory( ca, false );
		cachedFactories.add( factory );
		return factory;
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return delegateFactory.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return delegateFactory.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose)
			throws IOException {
		SSLSocket socket =
				( SSLSocket ) delegateFactory.createSocket( s, host, port, autoClose );
		// Protocols are set before cipher suites. selectProtocol throws SSLException when none of
		// the three versions is supported, and the socket already made is then not returned.
		HashSet< String > supportedProtocols = getSupportedProtocolSet( socket );
		socket.setEnabledProtocols( selectProtocol( supportedProtocols ) );
		final String[] suites = socket.getSupportedCipherSuites();
		// Filters the supported list rather than the default list, so any non-weak suite the
		// provider supports is enabled, even one it would not enable by default.
		socket.setEnabledCipherSuites( removeWeakCipherSuites( suites ) );
		socket.addHandshakeCompletedListener( this );
		return socket;
	}

	@Override
	public Socket createSocket(String host, int port)
			throws IOException {
		SSLSocket socket =
				( SSLSocket ) delegateFactory.createSocket( host, port );
		HashSet< String > supportedProtocols = getSupportedProtocolSet( socket );
		socket.setEnabledProtocols( selectProtocol( supportedProtocols ) );
		final String[] suites = socket.getSupportedCipherSuites();
		socket.setEnabledCipherSuites( removeWeakCipherSuites( suites ) );
		socket.addHandshakeCompletedListener( this );
		return socket;
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort)
			throws IOException {
		SSLSocket socket =
				( SSLSocket ) delegateFactory.createSocket( host, port, localAddress, localPort );
		HashSet< String > supportedProtocols = getSupportedProtocolSet( socket );
		socket.setEnabledProtocols( selectProtocol( supportedProtocols ) );
		final String[] suites = socket.getSupportedCipherSuites();
		socket.setEnabledCipherSuites( removeWeakCipherSuites( suites ) );
		socket.addHandshakeCompletedListener( this );
		return socket;
	}

	@Override
	public Socket createSocket(InetAddress host, int port)
			throws IOException {
		SSLSocket socket =
				( SSLSocket ) delegateFactory.createSocket( host, port );
		HashSet< String > supportedProtocols = getSupportedProtocolSet( socket );
		socket.setEnabledProtocols( selectProtocol( supportedProtocols ) );
		final String[] suites = socket.getSupportedCipherSuites();
		socket.setEnabledCipherSuites( removeWeakCipherSuites( suites ) );
		socket.addHandshakeCompletedListener( this );
		return socket;
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
			throws IOException {
		SSLSocket socket =
				( SSLSocket ) delegateFactory.createSocket( address, port, localAddress, localPort );
		HashSet< String > supportedProtocols = getSupportedProtocolSet( socket );
		socket.setEnabledProtocols( selectProtocol( supportedProtocols ) );
		final String[] suites = socket.getSupportedCipherSuites();
		socket.setEnabledCipherSuites( removeWeakCipherSuites( suites ) );
		socket.addHandshakeCompletedListener( this );
		return socket;
	}

	@Override
	public Socket createSocket() throws IOException {
		// The socket is still unconnected here, so the protocol and suite limits are in place
		// before any later connect and handshake.
		SSLSocket socket =
				( SSLSocket ) delegateFactory.createSocket();
		HashSet< String > supportedProtocols = getSupportedProtocolSet( socket );
		socket.setEnabledProtocols( selectProtocol( supportedProtocols ) );
		final String[] suites = socket.getSupportedCipherSuites();
		socket.setEnabledCipherSuites( removeWeakCipherSuites( suites ) );
		socket.addHandshakeCompletedListener( this );
		return socket;
	}

	@Override
	public void handshakeCompleted(HandshakeCompletedEvent event) {

	}

	/**
	 * Builds ".*(SSL|MD5|NULL|EXP|ADH|AECDH|DES|PSK|SRP|RC4|anon).*" and keeps the suites that match
	 * none of it, comparing case-sensitively. For example, "TLS_RSA_WITH_RC4_128_SHA" is dropped
	 * and "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256" is kept. An empty input gives an empty array.
	 */
	private static String[] removeWeakCipherSuites(final String[] cipherSuites) {
		// Rebuilt on every call from WEAK_CIPHER_MARKERS, so editing that array changes the filter
		// with no other change.
		StringBuilder regexp = new StringBuilder();
		regexp.append( ".*(" );
		regexp.append( WEAK_CIPHER_MARKERS[ 0 ] );
		for ( int i = 1; i < WEAK_CIPHER_MARKERS.length; i++ ) {
			regexp.append( '|' ).append( WEAK_CIPHER_MARKERS[ i ] );
		}
		regexp.append( ").*" );
		String rx = regexp.toString();
		List< String > strongSuites = new ArrayList< String >();
		for ( String suite : cipherSuites ) {
			// String.matches must match the whole name, and the leading and trailing ".*" turn it
			// into a search for any marker anywhere in the name.
			if ( !suite.matches( rx ) ) {
				strongSuites.add( suite );
			}
		}
		return strongSuites.toArray( new String[ strongSuites.size() ] );
	}

	private static HashSet< String > getSupportedProtocolSet(SSLSocket socket) {
		String supportedProtocols[] = socket.getSupportedProtocols();
		HashSet< String > protocols = new HashSet<String >( supportedProtocols.length );

		for ( String protocol : supportedProtocols ) {
			protocols.add( protocol );
		}
		return protocols;
	}

	private static String[] selectProtocol(HashSet< String > supportedProtocols)
			throws SSLException {
		// Only one protocol is enabled, so the handshake cannot fall back to a lower version even
		// if the server lacks the chosen one.
		String[] protocols = new String[ 1 ];
		for ( int i = 0; i < TLS_PROTOCOLS.length; i++ ) {
			if ( supportedProtocols.contains( TLS_PROTOCOLS[ i ] ) ) {
				protocols[ 0 ] = TLS_PROTOCOLS[ i ];
				return protocols;
			}
		}
		// Reached, for example, when the socket supports only TLSv1.3, since that name is not in
		// TLS_PROTOCOLS.
		throw new SSLException( "Device doesn't support any accepted protocols." );
	}

	/**
	 * Handles only the client side of a connection: server certificates are checked, and client
	 * certificate checks are refused.
	 */
	public static class FSTrustManager implements X509TrustManager {
		private TrustManager[] trustManagers;
		private X509Certificate[] pinnedCertificates;

		public FSTrustManager(final TrustManager[] trustManagers, X509Certificate[] ca) {
			this.trustManagers = trustManagers;
			this.pinnedCertificates = ca;
		}

		@Override
		public void checkClientTrusted(X509Certificate[] cert, String s) {
			throw new UnsupportedOperationException( "Server mode not supported." );
		}

    /**
     * Attempts to validate the server certificate chain with our system trusted CA bundle.
     * 
     * Then validates that the chain of certificates matches our supplied pinned CA certificate's public key.
     * 
     * 
     * @param cert
     *          The server certificate chain
     * 
     * @param s
     *          The authType. i.e "RSA"
     * 
     * @throws java.security.cert.CertificateException
     *          If one of the following occurs:
     *          <ul>
     *          <li> If {@code X509TrustManager} fails to validate certificate chain.
     *          {@link X509TrustManager#checkServerTrusted(java.security.cert.X509Certificate[], String)}
     *          </li>
     *          <li>If concurrency in chain is not found</li>
     *          <li>If no certificate in the chain matches a pinned CA's public key. See {@link #hasPinnedPublicKey(X509Certificate, X509Certificate[])}</li>
     *          </ul>
     */
		@Override
		public void checkServerTrusted(X509Certificate[] cert, String s)
				throws CertificateException {
			boolean hasPinnedPublicKey = false;
			// Every X509TrustManager in the array must accept the chain. The first
			// CertificateException propagates, and the DN and pin checks then never run.
			for ( TrustManager trustManager : trustManagers ) {
				if ( trustManager instanceof X509TrustManager ) {
					( ( X509TrustManager ) trustManager ).checkServerTrusted( cert, s );
				}
			}

			X509Certificate searchCertificates[] = cert;

			int certificateLen = cert.length;
			// Each certificate's issuer DN must equal the next one's subject DN. For [leaf issued
			// by CN=Inter, cert with subject CN=Inter] the check passes, and a one-certificate
			// chain skips the loop.
			for ( int i = 1; i < certificateLen; i++ ) {
				if ( !cert[ i - 1 ].getIssuerDN().equals( cert[ i ].getSubjectDN() ) ) {
					throw new java.security.cert.CertificateException(
							"Certificate chain concurrency problem." );
				}
			}

			// If the chain does not end in a self-signed certificate, try to find
			// the issuing CA certificate among the accepted issuers.
			// If it can't be found, the chain is searched as it is.
			if ( ! ( cert[certificateLen-1].getIssuerDN().equals( cert[certificateLen-1]
																			  .getSubjectDN() ) ) ) {
				// find valid CA certificate
				X509Certificate[] acceptedIssuers = getAcceptedIssuers();
				// getAcceptedIssuers returns null when no X509TrustManager is present, and the
				// chain is then searched unchanged.
				if ( acceptedIssuers != null ) {
					for ( X509Certificate issuerCertificate : acceptedIssuers ) {
						if ( issuerCertificate.getSubjectDN().equals(
								cert[ certificateLen - 1 ].getIssuerDN() ) ) {
							// Copies the chain one longer and appends the first accepted issuer
							// whose subject equals the last certificate's issuer. A pin can then
							// match a root the server did not send.
							searchCertificates =
									Arrays.copyOf( cert, certificateLen + 1 );
							searchCertificates[ certificateLen ] =
									issuerCertificate;
							break;
						}
					}
				}
			}

			// With a null pin array, trust rests on the system check alone. An empty, non-null
			// array makes the loop match nothing and the check always throws.
			if (pinnedCertificates != null) {
				for ( X509Certificate pinnedCert : pinnedCertificates ) {
					if ( hasPinnedPublicKey( pinnedCert, searchCertificates ) ) {
						hasPinnedPublicKey = true;
						break;
					}
				}
				if ( !hasPinnedPublicKey ) {
					throw new CertificateException(
							"Certificate not found from pinning list." );
				}
			}
		}

    /**
     * Check if there's match between trusted pinned CA certificate and CA used in this session.
     * Currently check is done with public key. If there's match with any of the certificates, method
     * returns true.
     * @param pinnedCA  Trusted CA certificate
     * @param certChain Certificate chain
     * @return True if there's match with public keys
     */
		private static boolean hasPinnedPublicKey(final X509Certificate pinnedCA,
																							final X509Certificate[] certChain) {
			boolean hasPin = false;
			// Only the encoded public key of the pinned certificate counts, so a reissued CA
			// certificate with the same key still matches.
			byte[] xPublic = pinnedCA.getPublicKey().getEncoded();
			for ( X509Certificate certificate : certChain ) {
				byte[] keyChainEntry = certificate.getPublicKey().getEncoded();
				if ( Arrays.equals( keyChainEntry, xPublic ) ) {
					hasPin = true;
					break;
				}
			}
			return hasPin;
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			// Returns the issuers of the first X509TrustManager only, even when several are
			// present.
			for ( TrustManager trustManager : trustManagers ) {
				if ( trustManager instanceof X509TrustManager ) {
					return ( ( X509TrustManager ) trustManager ).getAcceptedIssuers();
				}
			}
			return null;
		}
	}
}

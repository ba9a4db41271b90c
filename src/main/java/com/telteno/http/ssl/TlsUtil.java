/*
 * Wraps a bare certificate body in PEM armor and hands it to the platform X.509 CertificateFactory
 * to get an X509Certificate.
 */
package com.telteno.http.ssl;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Utilities for TLS/SSL protocol.
 */
public class TlsUtil {
	
	public static X509Certificate parseCertificate(String encoded) throws CertificateException {
		// Create a certificate.
		StringBuilder certificate = new StringBuilder();
		certificate.append("-----BEGIN CERTIFICATE-----");
		certificate.append("\r\n");
		// Splits the input into 64-character lines, each ending in CRLF; e.g. a 150-character
		// string gives lines of 64, 64 and 22.
		for(int i = 0, encodedLength = encoded.length(), lineLength=64;i < encodedLength;i+=lineLength){
			int endIndex = i + lineLength > encodedLength ? encodedLength : i+lineLength;
			certificate.append(encoded.substring(i, endIndex));
			certificate.append("\r\n");
		}
		certificate.append("-----END CERTIFICATE-----");
		byte[] certificateBytes = certificate.toString().getBytes();
		
		// Parse certificate.
		ByteArrayInputStream pin = new ByteArrayInputStream(certificateBytes);
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        // A body that does not parse makes this throw CertificateException, which goes to the
        // caller.
        X509Certificate cert = (X509Certificate) factory.generateCertificate(pin);
        
        // Return.
        return cert;
	}
}

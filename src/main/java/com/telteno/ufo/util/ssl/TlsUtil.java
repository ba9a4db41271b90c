package com.telteno.ufo.util.ssl;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;

import org.apache.http.conn.ssl.StrictHostnameVerifier;

/**
 * <p>
 * Useful utilities for working with SSL/TLS, such as parsing a certificate, building PEM
 * certificate bytes from a Base64 string or validating a hostname with an SSL session.
 * </p>
 * 
 */
public class TlsUtil {

  /**
   * Reads a single certificate from the stream and throws CertificateException if the input is
   * malformed.
   */
  public static X509Certificate parseCertificate(ByteArrayInputStream inputStream) throws CertificateException {
    CertificateFactory cf = CertificateFactory.getInstance("X.509");
    return (X509Certificate) cf.generateCertificate(inputStream);
  }

  public static X509Certificate parsePemCertificate(String certString) throws CertificateException {
    byte[] pem = toPemBytes(certString);
    ByteArrayInputStream inputStream = new ByteArrayInputStream(pem);
    return parseCertificate(inputStream);
  }

  /**
   * Wraps a bare Base64 body in PEM armour using 64-character CRLF lines. For example, 130
   * characters give lines of 64, 64 and 2. The input must carry no header or line breaks of its
   * own. An empty string yields just the header and footer.
   */
  public static byte[] toPemBytes(String certString) {
    StringBuilder pem = new StringBuilder();
    pem.append("-----BEGIN CERTIFICATE-----");
    pem.append("\r\n");

    int len = certString.length();
    int pos = 0;
    while (pos < len) {
      int endPos = pos + 64;
      if (endPos > len)
        endPos = len;
      pem.append(certString.substring(pos, endPos));
      pem.append("\r\n");
      pos += 64;
    }
    pem.append("-----END CERTIFICATE-----");
    return pem.toString().getBytes();
  }

  /**
   * Verifies the host name against the session with {@link StrictHostnameVerifier}.
   * 
   * @param hostName host name to verify
   * @param session SSL session of the connection
   * @throws SSLHandshakeException if verification fails
   */
  public static void verifyHostname(String hostName, SSLSession session) throws SSLHandshakeException {
    StrictHostnameVerifier verifier = new StrictHostnameVerifier();
    // verify reports a mismatch as false rather than throwing. It is converted here so that
    // callers handle it like any other failed handshake.
    boolean match = verifier.verify(hostName, session);
    if (!match) {
      throw new SSLHandshakeException("hostname verification failed");
    }
  }
}

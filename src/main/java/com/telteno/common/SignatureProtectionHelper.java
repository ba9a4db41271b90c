/*
 * Decides whether the process behind the current Binder call may use this app. isCallerAllowed
 * maps the calling UID to its first package and hashes that package's first signing certificate
 * with SHA-1 through getCertificateSha1Hex. It accepts the caller if that package is this app
 * itself or the hash appears in the allowed list. The list is read once from the
 * allowed_signatures string resource when the lazily created singleton is built.
 */
package com.telteno.common;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Binder;
import android.util.Pair;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.LinkedList;

public class SignatureProtectionHelper {

	private static SignatureProtectionHelper instance = null;

	public static synchronized SignatureProtectionHelper getInstance() {
		if (instance == null)
			instance = new SignatureProtectionHelper();

		return instance;
	}

	private SignatureProtectionHelper() {
		Resources res = MobileSecurityApplication.getInstance().getResources();
		// Entries are split on bare commas and compared without trimming, so spaces around an
		// entry prevent a match.
		allowedSignatures = new LinkedList<String>(Arrays.asList(res.getString(R.string.allowed_signatures).split(",")));
	}

	private final LinkedList<String> allowedSignatures;

	private static String getCertificateSha1Hex(Certificate x509Cert) throws NoSuchAlgorithmException, CertificateEncodingException {
		byte[] b = x509Cert.getEncoded();

		MessageDigest md = MessageDigest.getInstance("SHA-1");
		byte[] sha1Hash = md.digest(b);

		StringBuilder sb = new StringBuilder(sha1Hash.length << 1);
		// Each byte becomes two lowercase hex digits: -1 plus 0x800 is 0x7FF, "7ff", cut to "ff";
		// 10 plus 0x800 is 0x80A, cut to "0a", so a 20-byte hash yields 40 characters.
		for (byte element : sha1Hash) {
			// "Fix" to a positive value for toHexString.
			String pos = Integer.toHexString(element + 0x800);
			// Chop the "1" character.
			String hex = pos.substring(1);
			sb.append(hex);
		}
		return sb.toString();
	}

	public final boolean isCallerAllowed() {

		try {
			int uid = Binder.getCallingUid();

			// Pair: 1st = sha1hash of the certificate, 2nd = package name
			Pair<String, String> signature = null;

			PackageManager pm = MobileSecurityApplication.getInstance().getPackageManager();
			// Only the first package sharing the UID is checked; a null package array throws and
			// ends in the catch, returning false.
			String packageName = pm.getPackagesForUid(uid)[0];

			PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			byte[] certificate = pi.signatures[0].toByteArray(); // only get the "first" in the array

			InputStream input = new ByteArrayInputStream(certificate);

			// only one cert in the certificate
			Certificate cert = CertificateFactory.getInstance("X509").generateCertificate(input);
			// The hash is computed before the own-package test, so a certificate that fails to
			// parse denies even this app's own package.
			signature = new Pair<String, String>(getCertificateSha1Hex(cert), pi.packageName);

			// Own or explicitly allowed certificate
			if (MobileSecurityApplication.getInstance().getPackageName().equals(signature.second))
				return true;

			for (String allowed : allowedSignatures) {
				if (allowed.equalsIgnoreCase(signature.first)) {
					return true;
				}
			}
		} catch (Exception ignored) {
		}

		// Any failure on the way, such as an unknown package or missing signatures, falls through
		// to false.
		return false;
	}
}

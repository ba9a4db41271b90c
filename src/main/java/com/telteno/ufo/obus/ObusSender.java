/*
 * Posts a JSON payload to a named service endpoint and reports whether the post succeeded. send
 * builds the URL through buildUrl, takes headers for the same service, and posts the JSON text as
 * octet-stream with a user agent built from the app context and a certificate parsed from an
 * embedded PEM string. A null URL skips the request and yields false, while IO and certificate
 * errors propagate to the caller.
 */
package com.telteno.ufo.obus;

import android.text.TextUtils;

import com.telteno.ufo.PersistentStorage;
import com.telteno.ufo.ScanManagerImpl;
import com.telteno.ufo.doorman.ServiceConnectionParameters;
import com.telteno.ufo.doorman.UltralightAuthNetworkException;
import com.telteno.ufo.doorman.UltralightAuthenticationException;
import com.telteno.ufo.http.HttpPostQueryFactory;
import com.telteno.ufo.util.UseragentUtil;
import com.telteno.ufo.util.ssl.TlsUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CertificateException;
import java.util.HashMap;

import org.json.JSONObject;

public abstract class ObusSender {
	public static boolean send(ServiceConnectionParameters connParams,
			JSONObject data, String serviceName)
					throws IOException, CertificateException {

		// buildUrl returns null when the service URL can't be obtained or the assembled string
		// isn't a valid URL.
		URL url = buildUrl(connParams, serviceName);

		HashMap<String, String> headers = connParams.getHeaders("obus",
				serviceName);
		boolean success = false;

		if (url != null) {
			// Only a result of 0 from executePost counts as success; any other value leaves
			// success false.
			if (new HttpPostQueryFactory().create(
					url,
					5000,
					"application/octet-stream",
					headers,
					UseragentUtil.buildUserAgent(ScanManagerImpl.getAppContext()),
					TlsUtil.parsePemCertificate("MIIDdzCCAl+gAwIBAgIEAgAAuTANBgkqhkiG9w0BAQUFADBaMQswCQYDVQQGEwJJRTESMBAGA1UEChMJQmFsdGltb3JlMRMwEQYDVQQLEwpDeWJlclRydXN0MSIwIAYDVQQDExlCYWx0aW1vcmUgQ3liZXJUcnVzdCBSb290MB4XDTAwMDUxMjE4NDYwMFoXDTI1MDUxMjIzNTkwMFowWjELMAkGA1UEBhMCSUUxEjAQBgNVBAoTCUJhbHRpbW9yZTETMBEGA1UECxMKQ3liZXJUcnVzdDEiMCAGA1UEAxMZQmFsdGltb3JlIEN5YmVyVHJ1c3QgUm9vdDCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAKMEuyKrmD1X6CZymrV51Cni4eiVgLGw41uOKymaZN+hXe2wCQVt2yguzmKiYv60iNoS6zjrIZ3AQSsBUnuId9Mcj8e6uYi1agnnc+gRQKfRzMpijS3ljwumUNKoUMMo6vWrJYeKmpYcqWe4PwzV9/lSEy/CG9VwcPCPwBLKBsua4dnKM3p31vjsufFoREJIE9LAwqSuXmD+tqYF/LTdB1kC1FkYmGP1pWPgkAx9XbIGevOF6uvUA65ehD5f/xXtabz5OTZydc93Uk3zyZAsuT3lySNTPx8kmCFcB5kpvcY67Oduhjprl3RjM71oGDHweI12v/yejl0qhqdNkNwnGjkCAwEAAaNFMEMwHQYDVR0OBBYEFOWdWTCCR1jMrPoIVDaGezq1BE3wMBIGA1UdEwEB/wQIMAYBAf8CAQMwDgYDVR0PAQH/BAQDAgEGMA0GCSqGSIb3DQEBBQUAA4IBAQCFDF2O5G9RaEIFoN27TyclhAO992T9Ldcw46QQF+vaKSm2eT929hkTI7gQCvlYpNRhcL0EYWoSihfVCr3FvDB81ukMJY2GQE/szKN+OMY3EU/t3WgxjkzSswF07r51XgdIGn9w/xZchMB5hbgF/X++ZRGjD8ACtPhSNzkE1akxehi/oCr0Epn3o0WC4zxe9Z2etciefC7IpJ5OCBRLbf1wbWsaY71k5h+3zvDyny67G7fyUIhzksLi4xaNmjICq44Y3ekQEe5+NauQrz4wlHrQMz2nZQ/1/I6eYs9HRCwBXbsdtTLSR9I4LtD+gdwyah617jzV/OeBHRnDJELqYzmp"))
					.executePost(data.toString(), 0) == 0) {
				success = true;
			}
		}
		return success;
	}

	private static URL buildUrl(ServiceConnectionParameters connParams,
			String serviceName) {
		URL url = null;
		String serviceUrl = null;

		// Both authentication exceptions are caught here, so serviceUrl stays null, no URL is
		// built, and send returns false instead of throwing.
		try {
			serviceUrl = connParams.getServiceUrl("obus", serviceName);
		} catch (UltralightAuthenticationException e) {

		} catch (UltralightAuthNetworkException e) {
		}

		HashMap<String, String> params = connParams.getParams("obus",
				serviceName);
		if (!TextUtils.isEmpty(serviceUrl)) {
			StringBuilder sb = new StringBuilder();
			sb.append(serviceUrl);
			// For the sample service name, compared case-insensitively, "/meta" is added to the
			// base URL; this must happen before the query parameters are appended.
			if(serviceName.equalsIgnoreCase(
					"android_ultralight_sample")){
				sb.append("/meta");
			}
			ServiceConnectionParameters.appendParams(sb, params, true);
			// When the stored flag is set, appendTestCall extends the query after the regular
			// parameters.
			if (PersistentStorage.getInstance()
					.getBoolean("ULSETT_a4")) {
				ServiceConnectionParameters.appendTestCall(sb, false);
			}

			// A malformed string is only logged, so url stays null and send reports failure.
			try {
				url = new URL(sb.toString());
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		return url;
	}
}

/*
 * Builds a JSON report for one detected infection and its sample file and hands it to the
 * inherited send with the stored connection parameters and a fixed report tag. Each report carries
 * an install-wide id kept in persistent storage, platform, SDK and app info, and a single
 * detection entry. APK samples add package name, permissions, certificates, and Base64 copies of
 * the manifest and signature entries, which are extracted into a temporary folder under the app's
 * files directory and then deleted. Failures are swallowed: the upload reports false, and helper
 * fields fall back to empty values.
 */
package com.telteno.ufo.infectionupstream;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.telteno.ufo.Infection;
import com.telteno.ufo.PersistentStorage;
import com.telteno.ufo.doorman.ServiceConnectionParameters;
import com.telteno.ufo.obus.ObusSender;
import com.telteno.ufo.scanner.ApkFile;
import com.telteno.ufo.scanner.ScannableFile;
import com.telteno.ufo.util.ApkExtractor;
import com.telteno.ufo.util.UpstreamJsonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfectionUpstreamer extends ObusSender {
	private final ServiceConnectionParameters connectionParameters;
	private Context context;
	/**
	 * Absolute app-private directory; the extracted APK entries are written under its tmp
	 * subfolder.
	 */
	private String filesDir;
	
	public InfectionUpstreamer(Context context, ServiceConnectionParameters connectionParameters) {
		this.context = context;
		this.filesDir = this.context.getFilesDir().getAbsolutePath();
		this.connectionParameters = connectionParameters;
	}

	/**
	 * Returns true only when send reports success; any IO, JSON or certificate exception is
	 * swallowed and gives false.
	 */
	public final boolean uploadSample(Infection infection, ApkFile sample) {
		boolean success = false;
		try {
			JSONObject json_sample = new JSONObject();
			JSONArray json_files = new JSONArray();
			JSONObject json_file = new JSONObject();
			json_file.put("type", "samplemeta-v1");
			json_file.put("sha1", sample.getSha1());
			// The id is generated and stored on the first upload, so later reports reuse the same
			// value.
			String uuid =  PersistentStorage.getInstance()
					.getString("ULSETT_z26");
			if (TextUtils.isEmpty(uuid)) {
				uuid = UUID.randomUUID().toString();
				PersistentStorage.getInstance().setString("ULSETT_z26", uuid);
			}
			json_file.put("uuid", uuid);
			// The stored boolean is sent as 1 or 0 rather than as a JSON boolean.
			json_file.put("test_call", 
					PersistentStorage.getInstance().getBoolean("ULSETT_a4")
					? 1 : 0);
			json_file.put("client_os", UpstreamJsonUtil.platformInfo());
			json_file.put("component", UpstreamJsonUtil.sdkInfo());
			json_file.put("fs_product", UpstreamJsonUtil.appInfo(context));
			JSONArray json_detections = new JSONArray();
			JSONObject json_detection = new JSONObject();
			json_detection.put("name", infection.name);
			json_detection.put("disinfect", "none");
			json_detection.put("detected", true);
			json_detections.put(json_detection);
			json_file.put("detections", json_detections);
			// Only APK-typed samples get the apk and android_files blocks; other types send the
			// common fields alone.
			if (sample.getFileType() == ScannableFile.FileType.APK) {
				json_file.put("apk", buildApkMetadata((ApkFile) sample));
				JSONObject json_android = new JSONObject();
				// lastModified gives milliseconds since the epoch, or 0 when the file cannot be
				// read.
				json_android.put("timestamp", (new File(sample.getAbsolutePath()))
						.lastModified());
				json_android.put("filename", sample.getAbsolutePath());
				json_android.put("signature", signatureBase64(sample));
				json_android.put("sha1", sample.getSha1());
				json_android.put("manifest", manifestBase64(sample));
				json_file.put("android_files", json_android);
			}
			json_files.put(json_file);
			json_sample.put("files", json_files);
			success = send(connectionParameters, json_sample, "android_ultralight_sample");
		} catch (IOException e) {
		} catch (JSONException e) {
		} catch (CertificateException e) {
		}
		return success;
	}
	
	/**
	 * JSON errors are swallowed, so a partly filled object can be returned.
	 */
	private static JSONObject buildApkMetadata(ApkFile apk)
	{
		JSONObject json_apk = new JSONObject();
		try {
			json_apk.put("mf.packagename", apk.getPackageName());
			json_apk.put("mf.permissions", permissionsToJson(apk.getPermissions()));
			json_apk.put("cert", certificatesToJson(apk));
		} catch (JSONException e) {
		}
		return json_apk;
	}

	/**
	 * A null or empty set yields an empty array; element order follows HashSet iteration, which is
	 * unspecified.
	 */
	private static JSONArray permissionsToJson(HashSet<String> permissions)
	{
		JSONArray json_array = new JSONArray();
		if (permissions != null && !permissions.isEmpty()) {
			for (String permission : permissions) {
				json_array.put(permission);
			}
		}
		return json_array;
	}
	
	/**
	 * Each certificate contributes its already encoded base64Encoded string, and a null set gives
	 * an empty array.
	 */
	private static JSONArray certificatesToJson(ApkFile apk)
	{
		JSONArray json_array = new JSONArray();
		Set<ApkFile.CertificateData> certs = apk.getCertificates();
		if (certs != null) {
			Iterator<ApkFile.CertificateData> itr = certs.iterator();
			while (itr.hasNext()) {
				json_array.put(itr.next().base64Encoded); 
			}
		}
		return json_array;
	}
	
	/**
	 * Returns "" if extraction or reading fails; the manifest is decoded as text in the default
	 * charset and re-encoded with the same charset before Base64.
	 */
	private String manifestBase64(ApkFile apk) {
		String manifestBase64Encoded = "";
		final String apkPath = apk.getAbsolutePath();
		try {
			ApkExtractor.extractEntries(apkPath, "META-INF/MANIFEST.MF", filesDir + "/tmp/MANIFEST.MF");
			File fileEntry = new File(filesDir + "/tmp/MANIFEST.MF");
			final FileReader fileReader = new FileReader(fileEntry);
			// The buffer is sized from the file's byte length, and a single read call fills it.
			final char[] content = new char[(int)fileEntry.length()];
			fileReader.read(content);
			fileReader.close();
			final String contentString = new String(content);
			// NO_WRAP keeps the Base64 text free of line breaks inside the JSON value.
			manifestBase64Encoded = Base64.encodeToString(contentString.getBytes(), Base64.NO_WRAP);
			fileEntry.delete();
		} catch (IOException e) {
		}
		return manifestBase64Encoded;
	}
	
	private String signatureBase64(ApkFile apk) {
		String sigBase64 = "";
		final String apkPath = apk.getAbsolutePath();
		try {
			ApkExtractor.extractEntries(apkPath, "META-INF/CERT.RSA", filesDir + "/tmp/unpacked_CERT.RSA");
			File sigFile = new File(filesDir + "/tmp/unpacked_CERT.RSA");
			final FileInputStream fileInput = new FileInputStream(sigFile);
			final byte[] signature = new byte[(int)sigFile.length()];
			int offset = 0;
			int count;
			// Reads until the array is full or the stream ends; for example, a 1200-byte file read
			// as 1024 and then 176 bytes ends with offset 1200.
			while (offset < signature.length
					&& (count = fileInput.read(signature, offset, signature.length - offset)) > 0) {
				offset += count;
			}
			fileInput.close();
			// Only the first offset bytes are encoded, so a short read never sends the unfilled
			// zero tail.
			sigBase64 = Base64.encodeToString(signature, 0, offset, Base64.NO_WRAP); 
			sigFile.delete();
		} catch (IOException e) {
		}
		return sigBase64;  
	}
}

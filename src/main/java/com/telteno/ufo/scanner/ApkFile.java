package com.telteno.ufo.scanner;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.telteno.ufo.ScanManagerImpl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * APK file representation
 */
public class ApkFile extends ScannableFile {

  /**
   * Holds the SHA1 hash and the Base64 encoding of a certificate found in the JAR signing
   * information of the APK.
   */
  public class CertificateData {
    private ApkFile owner = ApkFile.this;
    public final String sha1;
    public final String base64Encoded;

    public CertificateData(String sha1, String base64) {
      this.sha1 = sha1;
      this.base64Encoded = base64;
    }
  }

  public String versionName;
  public String appLabel;
  public String installer;
  /**
   * Set after the first completed load, so digests and certificates are read at most once per
   * instance.
   */
  private boolean digestsLoaded = false;
  /**
   * Set by loadPackageInfo(); once true, the getters return null without asking PackageManager
   * again.
   */
  public boolean packageInfoMissing = false;
  private HashSet manifestDigests = null; /* stores up to 512 digests */
  private HashSet certificates = null;
  private HashSet requestedPermissions; /* permissions requested by this APK */
  private String packageName = null;

  private static final String[] CORE_ENTRY_NAMES = new String[] {
      "AndroidManifest.xml", "classes.dex", "resources.arsc",
    };

  public ApkFile(File file) {
    super(file);
  }

  @Override
  public final FileType getFileType() {
    return FileType.APK;
  }

  /**
   * Lazy loading - application package name (if available)
   *
   * @return string value of the packageName, or null if not available
   */
  public final String getPackageName() {
    if (packageName == null) {
      if (packageInfoMissing) {
        return packageName;
      }
      loadPackageInfo();
    }
    return packageName;
  }

  /**
   * Lazy loading - application permissions (if available)
   *
   * @return HashSet containing each permission declared for this package (if available), or null
   */
  public final HashSet getPermissions() {
    if (requestedPermissions == null) {
      if (packageInfoMissing) {
        return requestedPermissions;
      }
      loadPackageInfo();
    }
    return requestedPermissions;
  }

  // Lazy loading: Extracts package title, package name, app version, requested permissions
  // and installer for this APK
  public final void loadPackageInfo() {
    boolean found = false;
    String sourceDir = file.getAbsolutePath();
    PackageManager packageManager = ScanManagerImpl.getAppContext().getPackageManager();
    if (packageManager != null) {
      PackageInfo packageInfo = packageManager.getPackageArchiveInfo(sourceDir,
          PackageManager.GET_PERMISSIONS);
      if (packageInfo != null) {
        packageName = packageInfo.packageName;
        versionName = packageInfo.versionName;
        // Pointing both source dirs at the archive lets loadLabel read the label from the
        // archive's own resources.
        packageInfo.applicationInfo.sourceDir = sourceDir;
        packageInfo.applicationInfo.publicSourceDir = sourceDir;
        appLabel = packageInfo.applicationInfo.loadLabel(packageManager).toString();
        String[] permissions = packageInfo.requestedPermissions;
        if (permissions != null) {
          requestedPermissions = new HashSet();
          for (String permission : permissions) {
            requestedPermissions.add(permission);
          }
        }
        try {
          // "Unknown" means the package is installed with no recorded installer; "NotInstalled"
          // means PackageManager rejected the name.
          installer = packageManager.getInstallerPackageName(packageName);
          if (installer == null) {
            installer = "Unknown";
          }
        } catch (IllegalArgumentException exc) {
          installer = "NotInstalled";
        }
        found = true;
      }
    }
    // Also true when no PackageManager is available.
    packageInfoMissing = !found;
  }

  /**
   * Checks whether the given SHA1 hash matches one of the certificates found for this APK
   * @param hash the hash to check (hexadecimal representation)
   * @return true if the hash matches a certificate of this APK, false otherwise
   */
  protected final boolean hasCertificateHash(String hash) {
    if (hash == null) {
      return false;
    }
    // getCertificates() loads lazily and fills the certificates field, which the loop below reads
    // directly.
    if ((certificates == null) && (getCertificates() == null)) {
      return false;
    }
    Iterator iterator = certificates.iterator();
    while (iterator.hasNext()) {
      CertificateData certificateData = (CertificateData)iterator.next();
      if (hash.equalsIgnoreCase(certificateData.sha1)) {
        return true;
      }
    }
    return false;
  }

  protected final HashSet getManifestDigests() {
    if (!digestsLoaded) {
      loadJarDigests();
    }
    return manifestDigests;
  }

  public final HashSet getCertificates() {
    if (!digestsLoaded) {
      loadJarDigests();
    }
    return certificates;
  }

  /**
   * Collects the SHA1 digests stored in the manifest of the APK for its core entries and native
   * libraries, along with the signing certificates
   */
  private void loadJarDigests() {
    if (digestsLoaded) {
      return;
    }
    // Called for its side effect; the return value is not used here.
    getSha1();
    JarFile jarFile = null;
    try {
      jarFile = new JarFile(file);
      Manifest manifest = jarFile.getManifest();
      // An archive without a manifest leaves manifestDigests and certificates null.
      if (manifest == null) {
        jarFile.close();
        return;
      }
      // Digests are only collected when the signed AndroidManifest.xml entry could be read
      boolean approved = loadCertificates(jarFile);
      // When the manifest entry cannot be read, manifestDigests stays null.
      if (approved) {
        jarFile.close();
        Map<String, Attributes> entries = manifest.getEntries();
        manifestDigests = new HashSet();
        // Core entries go first and are removed from the map, so the lib/ pass cannot add them
        // again, and they always fit under the 512 cap.
        for (int i = 0; i < 3; i++) {
          Attributes attributes = entries.get(CORE_ENTRY_NAMES[i]);
          if (attributes != null) {
            String sha1 = Sha1Utils.sha1OfBase64(attributes.getValue("SHA1-Digest"));
            manifestDigests.add(sha1);
            entries.remove(CORE_ENTRY_NAMES[i]);
          }
        }
        Iterator<Map.Entry<String, Attributes>> iterator = entries.entrySet().iterator();
        /* Retrieve native lib hashes (if any) from paths starting with "lib/" - stop once the
         * manifestDigests set holds 512 items
         */
        while (iterator.hasNext() && (manifestDigests.size() < 512)) {
          // The set ignores duplicate digests, so the cap counts distinct values.
          Map.Entry<String, Attributes> entry = iterator.next();
          if (!entry.getKey().startsWith("lib/")) {
            continue;
          }
          String base64 = entry.getValue().getValue("SHA1-Digest");
          manifestDigests.add(Sha1Utils.sha1OfBase64(base64));
        }
      }
    }
    /* Unreadable or malformed archives are ignored */
    catch (NegativeArraySizeException | IOException e) {
      /* Eat it */
    }
    finally {
      try {
        if (jarFile != null) {
          jarFile.close();
        }
      } catch (IOException e) {
        /* Eat it */
      }
    }
    digestsLoaded = true;
  }

  /**
   * Returns false when AndroidManifest.xml is missing or unreadable. Otherwise returns true, even
   * when it carries no certificates, in which case certificates stays null.
   */
  private boolean loadCertificates(JarFile jarFile) {
    Certificate[] certs = null;
    byte[] _b = new byte[8192];
    try {
      JarEntry jarEntry = jarFile.getJarEntry("AndroidManifest.xml");
      if (jarEntry == null) {
        return false;
      }
      InputStream is = jarFile.getInputStream(jarEntry);
      // The entry must be read fully before its certificates become available
      while (is.read(_b, 0, _b.length) != -1) {
        // noop
      }
      is.close();
      certs = jarEntry.getCertificates();
    } catch (SecurityException | IOException e) {
      return false;
    }
    if (certs == null || (certs.length <= 0)) {
      return true;
    }
    int numCerts = certs.length;
    certificates = new HashSet();
    // A certificate that cannot be encoded is skipped; the others are still recorded.
    for (int i = 0; i < numCerts; i++) {
      try {
        byte[] encoded;
        encoded = certs[i].getEncoded();
        String sha1 = Sha1Utils.sha1OfBytes(encoded);
        // NO_WRAP keeps the Base64 text on a single line.
        certificates.add(new CertificateData(sha1, Base64.encodeToString(encoded, Base64.NO_WRAP)));
      } catch (CertificateEncodingException e) {
        continue;
      }
    }
    return true;
  }
}

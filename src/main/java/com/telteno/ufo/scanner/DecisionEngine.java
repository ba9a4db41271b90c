package com.telteno.ufo.scanner;

import android.text.TextUtils;

import com.telteno.ufo.Infection;
import com.telteno.ufo.ScanManagerImpl;
import com.telteno.ufo.orsp.OrspResultSet;
import com.telteno.ufo.util.FileTypeDetectionUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Collection of static methods making up the scan decision engine, matching the SHA1 hashes
 * and certificates obtained from APK files against lookup results
 *
 */
public class DecisionEngine {

  /**
   * With verify set, returns null for files not detected as APK; without it, any file is wrapped.
   */
  protected static ApkFile createApkFile(File file, boolean verify) {
    if (verify && !FileTypeDetectionUtility.isApk(file)) {
      return null;
    }
    return new ApkFile(file);
  }

  /**
   * Generates the list of OrspResultSet objects to look up for an APK - these include the file
   * SHA1 hash, the SHA1 hashes of the APK signing certificates and the manifest digests of the
   * APK, up to 512 entries in total
   *
   * @param apkFile the APK to process
   * @return an ArrayList with hashes for the APK file, its certificates, and the individual SHA1
   * hashes of the core components of the APK as per its internal manifest
   */
  public static ArrayList buildResultSets(ApkFile apkFile) {
    // Order matters: file hash first, then certificates, then manifest digests, so the 512 cap
    // trims digests before certificates. Example: 1 file hash plus 3 certificates leaves room for
    // 508 digests.
    ArrayList resultSets = new ArrayList();
    if (apkFile == null) {
      return resultSets;
    }
    ScannableFile.FileType fileType = apkFile.getFileType();
    if (fileType != ScannableFile.FileType.APK) {
      return resultSets;
    }
    ApkFile fileData = (ApkFile)apkFile;
    String sha1 = fileData.getSha1();
    if (sha1 != null) {
      OrspResultSet orspResultSet = new OrspResultSet(sha1);
      resultSets.add(orspResultSet);
    }
    // Loads the JAR data on first use; the later getManifestDigests() call reuses it.
    Set certificates = fileData.getCertificates();
    if (certificates != null) {
      Iterator iterator = certificates.iterator();
      while (iterator.hasNext() && resultSets.size() < 512) {
        ApkFile.CertificateData certificateData = (ApkFile.CertificateData)iterator.next();
        OrspResultSet orspResultSet = new OrspResultSet(certificateData.sha1);
        resultSets.add(orspResultSet);
      }
    }
    Set manifestDigests = fileData.getManifestDigests();
    if (manifestDigests != null) {
      Iterator iterator = manifestDigests.iterator();
      while (iterator.hasNext() && resultSets.size() < 512) {
        String hash = (String)iterator.next();
        OrspResultSet orspResultSet = new OrspResultSet(hash);
        resultSets.add(orspResultSet);
      }
    }
    return resultSets;
  }

  /**
   * Determines the verdict for an APK from the lookup results of the sets built via
   * buildResultSets(ApkFile)
   *
   * @param fileData the APK to be examined
   * @param resultSets the list of OrspResultSet objects with the lookup results for the file
   * @param infection receives the infection name and type when the APK is found infected
   */
  public static Verdict evaluate(ApkFile fileData, ArrayList resultSets,
      com.telteno.ufo.Infection infection) {
    Verdict bestResult;
    if (fileData == null || resultSets == null) {
      bestResult = new Verdict(ScanManagerImpl.ScanResultInternal.UNKNOWN,
          Verdict.CleanMethod.NORMAL);
      return bestResult;
    }
    if (fileData.getFileType() != ScannableFile.FileType.APK) {
      bestResult = new Verdict(ScanManagerImpl.ScanResultInternal.UNKNOWN,
          Verdict.CleanMethod.NORMAL);
      return bestResult;
    }
    ApkFile apkFile = (ApkFile) fileData;

    // Normalize results: -4 becomes 150, and a result of 2 for a hash that is not one of this
    // APK's certificates is reset to 0
    Iterator<OrspResultSet> iterator = resultSets.iterator();
    while (iterator.hasNext()) {
      int loopResult;
      OrspResultSet resultSet = iterator.next();
      // Mutates the passed result sets, so callers see the normalized scores afterwards. Results
      // of 2 survive only for certificate hashes, which the permission check below relies on.
      if ((loopResult = resultSet.fsoResult) == -4) {
        resultSet.fsoResult = 150;
      } else if (loopResult == 2) {
        String toCheck = resultSet.hash;
        if (apkFile.hasCertificateHash(toCheck)) {
          continue;
        }
        resultSet.fsoResult = 0;
      }
    }

    // Check first the result for the file's own sha1 hash
    iterator = resultSets.iterator();
    // Only the first result set matching the file hash decides here. A score outside the handled
    // ranges, such as 150, falls through to the certificate checks.
    while (iterator.hasNext()) {
      OrspResultSet resultSet = iterator.next();
      int score = 0;
      boolean isFileSha = false;
      String resultSet_hash = resultSet.hash;
      if (resultSet_hash != null) {
        ScannableFile testedFile = fileData;
        String fileHash = testedFile.getSha1();
        if (!(fileHash == null)) {
          isFileSha = fileHash.equals(resultSet_hash);
        }
      }
      if (!isFileSha) {
        continue;
      }
      score = resultSet.fsoResult;
      // Scores 0 to 9 and 101 are clean; the detected flag turns a clean result into the SCANBOX
      // method.
      boolean inRange = (score >= 0 && score <= 9) || score == 101;
      if (inRange) {
        if (score == 101) {
          bestResult = new Verdict(ScanManagerImpl.ScanResultInternal.CLEAN,
              Verdict.CleanMethod._101);
        } else if (resultSet.detected) {
          bestResult = new Verdict(ScanManagerImpl.ScanResultInternal.CLEAN,
              Verdict.CleanMethod.SCANBOX);
        } else {
          bestResult = new Verdict(ScanManagerImpl.ScanResultInternal.CLEAN,
              Verdict.CleanMethod.NORMAL);
        }
        return bestResult;
      }
      inRange = (score >= 90 && score <= 100);
      if (inRange) {
        applyInfection(infection, resultSet.hash, resultSet.infName, true);
        bestResult = new Verdict(ScanManagerImpl.ScanResultInternal.INFECTED,
            Verdict.CleanMethod.NORMAL);
        return bestResult;
      }
      inRange = (score >= 10 && score <= 89);
      if (inRange) {
        applyInfection(infection, resultSet.hash, resultSet.infName, false);
        bestResult = new Verdict(ScanManagerImpl.ScanResultInternal.INFECTED_PUA,
            Verdict.CleanMethod.NORMAL);
        return bestResult;
      }
      break;
    }

    // Clean if every result for this APK's certificates passes the permission check
    boolean allValid = true;
    // anyMatch keeps an APK without any certificate result from being declared clean by default.
    boolean anyMatch = false;
    iterator = resultSets.iterator();
    while (iterator.hasNext()) {
      OrspResultSet resultSet = iterator.next();
      if (apkFile.hasCertificateHash(resultSet.hash)) {
        anyMatch = true;
        // Only a score of 2 can pass, so a certificate with any other score fails the check.
        boolean isValid = matchesPatterns(resultSet.fsoResult, apkFile.getPermissions(),
            resultSet.certNotPerm);
        if (!isValid) {
          allValid = false;
          break;
        }
      }
    }
    if (allValid && anyMatch) {
      bestResult = new Verdict(ScanManagerImpl.ScanResultInternal.CLEAN,
          Verdict.CleanMethod.NORMAL);
      return bestResult;
    }

    // Otherwise check all results: malicious first, then unknown, then PUA
    iterator = resultSets.iterator();
    while (iterator.hasNext()) {
      OrspResultSet resultSet = iterator.next();
      int score = resultSet.fsoResult;
      boolean inRange = score >= 90 && score <= 100;
      if (inRange) {
        applyInfection(infection, resultSet.hash, resultSet.infName, true);
        bestResult = new Verdict(ScanManagerImpl.ScanResultInternal.INFECTED,
            Verdict.CleanMethod.NORMAL);
        return bestResult;
      }
    }
    iterator = resultSets.iterator();
    while (iterator.hasNext()) {
      OrspResultSet resultSet = iterator.next();
      // Any negative score left here makes the verdict partial; -4 was already turned into 150.
      if (resultSet.fsoResult < 0) {
        bestResult = new Verdict(ScanManagerImpl.ScanResultInternal.UNKNOWN_PARTIAL,
            Verdict.CleanMethod.NORMAL);
        return bestResult;
      }
    }
    iterator = resultSets.iterator();
    while (iterator.hasNext()) {
      OrspResultSet resultSet = iterator.next();
      int score = resultSet.fsoResult;
      boolean inRange = score >= 10 && score <= 89;
      if (inRange) {
        applyInfection(infection, resultSet.hash, resultSet.infName, false);
        bestResult = new Verdict(ScanManagerImpl.ScanResultInternal.INFECTED_PUA,
            Verdict.CleanMethod.NORMAL);
        return bestResult;
      }
    }
    // Also reached for an empty result list.
    bestResult = new Verdict(ScanManagerImpl.ScanResultInternal.UNKNOWN,
        Verdict.CleanMethod.NORMAL);
    return bestResult;
  }

  /**
   * Returns true for a result of 2 unless one of the permissions matches one of the patterns in
   * the given JSON array
   */
  private static boolean matchesPatterns(int scoreToCheck, HashSet permissionMap,
      String pattern) {
    // An empty pattern or an empty or null permission set counts as a pass; malformed JSON counts
    // as a fail.
    if (scoreToCheck != 2) {
      return false;
    }
    if (TextUtils.isEmpty(pattern)) {
      return true;
    }
    if (permissionMap == null) {
      return true;
    }
    if (permissionMap.isEmpty()) {
      return true;
    }
    try {
      JSONArray jsonArray = new JSONArray(pattern);
      int countPatterns = jsonArray.length();
      for (int i = 0; i < countPatterns; ++i) {
        // Patterns are lowercased and used as regular expressions that must match the whole
        // stripped name. For example, "send_sms" matches "android.permission.SEND_SMS".
        String arOut = jsonArray.get(i).toString().toLowerCase();
        if (TextUtils.isEmpty(arOut)) {
          continue;
        }
        Iterator iterator = permissionMap.iterator();
        while (iterator.hasNext()) {
          String permToCheck = stripPermissionPrefix((String) iterator.next());
          String regexPerm = arOut;
          if (permToCheck.matches(regexPerm)) {
            return false;
          }
        }
      }
      return true;
    } catch (JSONException exc) {
      return false;
    }
  }

  /**
   * Lowercases the name and drops the 19-character "android.permission." prefix; other names are
   * only lowercased.
   */
  private static String stripPermissionPrefix(String permission) {
    String loweredCased = permission.toLowerCase();
    try {
      if (loweredCased.startsWith("android.permission.")) {
        return loweredCased.substring(19);
      }
    } catch (IndexOutOfBoundsException iobex) {
      /* Shouldn't happen, eat it */
    }
    return loweredCased;
  }

  /**
   * Writes the name into infection.hash and the type into infection.status: 1 for malicious, 2 for
   * PUA.
   */
  public static void applyInfection(Infection infection, String hash,
      String infectionCode, boolean malicious) {
    if (infectionCode != null && !"".equals(infectionCode)) {
      // "[sha1]" in any letter case becomes the first 10 characters of hash, which must be at
      // least that long. Example: "Trojan:Android/Generic.[sha1]!Online" with hash
      // "0123456789abcd" gives "Trojan:Android/Generic.0123456789!Online".
      infectionCode = infectionCode.replaceAll("\\[[sS][hH][aA]1\\]", hash.substring(0, 10));
      // A name still holding a bracketed placeholder is dropped in favour of the generic name.
      if (infectionCode.matches(".*\\[.*\\].*")) {
        infectionCode = null;
      }
    }
    if ((infectionCode == null) || "".equals(infectionCode)) {
      String hashPrefix = malicious ? "Trojan:" : "Application:";
      infectionCode = hashPrefix + "Android/Generic.[sha1]!Online";
      infectionCode = infectionCode.replaceAll("\\[[sS][hH][aA]1\\]", hash.substring(0, 10));
    }
    int infType = malicious ? 1 : 2;
    infection.hash = infectionCode;
    infection.status = infType;
  }

  /**
   * Maps a result back into the score ranges used by evaluate(): 0 clean, 99 malicious, 50 PUA,
   * and 150 for anything else.
   */
  public static int toScore(ScanManagerImpl.ScanResultInternal res) {
    if (res == ScanManagerImpl.ScanResultInternal.CLEAN) {
      return 0;
    }
    if (res == ScanManagerImpl.ScanResultInternal.INFECTED) {
      return 99;
    }
    if (res == ScanManagerImpl.ScanResultInternal.INFECTED_PUA) {
      return 50;
    }
    return 150;
  }

  public static class Verdict {
    public enum CleanMethod {
      NORMAL(1),
      _101(2),
      SCANBOX(3);

      public final int code;

      CleanMethod(int code) {
        this.code = code;
      }
    }

    public final ScanManagerImpl.ScanResultInternal result;
    public final CleanMethod cleanMethod;

    public Verdict(ScanManagerImpl.ScanResultInternal result, CleanMethod cleanMethod) {
      this.result = result;
      this.cleanMethod = cleanMethod;
    }
  }

}

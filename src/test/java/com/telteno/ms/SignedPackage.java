package com.telteno.ms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Process;
import android.util.Base64;

/**
 * The device's part: the program's package is installed under its uid and signed (a test
 * certificate), as the system reports it to the program's signature-checked providers.
 */
public final class SignedPackage {
    private static final String CERTIFICATE = "MIIB2jCCAUOgAwIBAgIIb7hW0mL9f9swDQYJKoZIhvcNAQELBQAwHTEbMBkGA1UEAxMSVGVzdCBkZXZpY2Ugc2lnbmVyMCAXDTI2MTIxNjAyMTg0M1oYDzIxMjYxMTIyMDIxODQzWjAdMRswGQYDVQQDExJUZXN0IGRldmljZSBzaWduZXIwgZ8wDQYJKoZIhvcNAQEBBQADgY0AMIGJAoGBAOmL3hnxG4vtYpEl6gq9NTOVH1lens3HE4jsh013kuzIeSr7dLPmHpi+83PIVl3RW7m26MLtMV0N4k+Pofkg8PiOrQMeujWWDOQvrmSmM/n8cDSFkv/eknxJWVQ7atF0yjjh2xFg5DeWEZXnIgGJC2dNH89T6ielmX8bkGzEuyc5AgMBAAGjITAfMB0GA1UdDgQWBBQhcnVYFZwjEA6dqbIajb1EupQkHDANBgkqhkiG9w0BAQsFAAOBgQDYPlD/lr8xwwUe0PsmiBY3UhA2YOwjFqcVi9a8BmnzDCsxkGryi6kVhfyvc2TN4ButHAnk9d5ElI7zT/x7cHUdqYmeVM98UoAAzpwIp2LY2PtsNksqS42NODpnBoeCBhl5ySjlgsfPVjrd3o8OtQMObT7+a/GYN7IIjZT661z5zw==";

    private SignedPackage() {
    }

    public static void install(Application app) throws Exception {
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[] {new Signature(Base64.decode(CERTIFICATE, Base64.DEFAULT))};
        shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), app.getPackageName());
    }
}

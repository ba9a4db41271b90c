package com.telteno.ufo;

import java.security.cert.CertificateException;

/**
 * The service could not configure itself properly. Unrecoverable.
 */
public class UltralightFatalInitializationException extends RuntimeException {
    /**
     * Wraps the cause. Callers in this code also pass null when there is no cause.
     */
    public UltralightFatalInitializationException(String msg, CertificateException e) {
        super(msg, e);
    }
}

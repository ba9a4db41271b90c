package com.telteno.ufo.doorman;

import android.text.TextUtils;

import com.telteno.ms.R;
import com.telteno.ufo.ScanManagerImpl;
import com.telteno.ufo.util.DoormanUtil;

import java.security.cert.CertificateException;

/**
 * Creates the connection parameters of the scan services: the token service (doorman) when its
 * URL is set in the resources, otherwise the fixed configuration. The token service is trusted
 * through the device's CA store, with no certificate of its own.
 */
public class ServiceConnectionParameterFactory
{
    public static ServiceConnectionParameters create() throws CertificateException
    {
        if (!TextUtils.isEmpty(ScanManagerImpl.getAppContext().getString(R.string.ultralight_doorman_url)))
            return new Doorman(null, DoormanUtil.getServiceRequests());
        return new ConfigurationServiceConnectionParameters();
    }

    public static ServiceConnectionParameters createParameters() throws CertificateException
    {
        return create();
    }
}

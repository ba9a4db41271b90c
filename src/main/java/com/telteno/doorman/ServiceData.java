/*
 * Names one service for an access request; AccessRequest reads only serviceName, which is
 * package-private for that reason.
 */
package com.telteno.doorman;

public class ServiceData
{
    final String serviceName;
    private final String serviceUrl;
    private int version;
    
    public ServiceData(final String serviceName, final String serviceUrl) {
        this.serviceName = serviceName;
        this.serviceUrl = serviceUrl;
        this.version = 1;
    }
}

package com.telteno.upstream;

/**
 * Contains application meta-data.
 */
@SuppressWarnings("unused")
public class ApplicationInfo {
    /**
     * Source; defines what kind of an application: public, test, debug etc.
     */
    public String source = null;

    /**
     * TenantId; unique identifier for the tenant application
     */
    public String tenantId = null;

    /**
     * Brand key; identifier for the marketing brand application or service
     */
    public String brandKey = null;

    /**
     * BaseTenantId; tenantId of the corresponding base version of the app
     */
    public String baseTenantId = null;

    /**
     * Language; code under which the application is sold
     */
    public String language = null;

    /**
     * Constructs ApplicationInfo with null values for all fields.
     */
    public ApplicationInfo() {}

    /**
     * Copy constructor.
     *
     * @param other to be copied from
     */
    public ApplicationInfo(ApplicationInfo other) {
        // Copies each field, so later changes to other do not show up in this instance. The
        // strings themselves are immutable.
        source = other.source;
        tenantId = other.tenantId;
        language = other.language;
        brandKey = other.brandKey;
        baseTenantId = other.baseTenantId;
    }

    /**
     * Simple initialization constructor.
     *
     * @param source defines what kind of an application: public, test, debug etc.
     * @param tenantId unique identifier for the tenant application
     * @param language code under which the application is sold
     */
    public ApplicationInfo(String source, String tenantId, String language) {
        // brandKey and baseTenantId stay null here. UpstreamApi.updateApplicationInfo skips null
        // fields, so they keep any value already set.
        this.source = source;
        this.tenantId = tenantId;
        this.language = language;
    }
}

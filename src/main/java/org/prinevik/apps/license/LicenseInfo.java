package org.prinevik.apps.license;

/**
 * What licences are issued for, and how system keys start.
 */
public class LicenseInfo {

    public static final String PROPERTY_CLUSTERABLE = "wflow.clusterable";

    private static final LicenseInfo INSTANCE = new LicenseInfo();

    public static LicenseInfo getInstance() {
        return INSTANCE;
    }

    public String getLicenseName() {
        return "prinevik";
    }

    public String getLicensePrefix() {
        return "PRINEVIK";
    }

    /**
     * One licence setting per node when the system property wflow.clusterable is "true".
     */
    public boolean isClusterable() {
        return Boolean.getBoolean(PROPERTY_CLUSTERABLE);
    }
}

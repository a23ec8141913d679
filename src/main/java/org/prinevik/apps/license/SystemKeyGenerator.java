/*
 * Defines a per-environment strategy that creates and checks system keys and names the setup
 * properties for license storage; LicenseManager picks one and calls it for key generation,
 * validation and settings.
 */
package org.prinevik.apps.license;

import java.util.Map;

public interface SystemKeyGenerator {

    public void init();

    public void shutdown();

    public boolean isEnvironmentCompatible();

    public String generateSystemKey(String profile);

    public boolean isSystemKeyValid(String systemKey);

    public String getSystemKeyPrefix();

    public String getSetupLicensePropertyName();

    public String getSetupSystemKeyPropertyName();

    public String getSetupInfo(License license);

    public boolean isSystemKeyEditable();

    public String getCustomLicensePage(Map params);
}

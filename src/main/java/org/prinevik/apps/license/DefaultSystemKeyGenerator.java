/*
 * Builds a license key tied to this host's network hardware and checks a key against the
 * interfaces present. generateSystemKey tries the interface bound to the local host address first,
 * then walks the interface list until one yields a key. isSystemKeyValid builds the keys of every
 * interface for the current profile, caches that set per profile in the setup cache, and tests
 * membership. Both rely on generateNetworkSystemKey, which hashes profile plus hardware address
 * with StringUtil.md5Base16Utf8 and adds the NET prefix.
 */
package org.prinevik.apps.license;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;

import javax.cache.Cache;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.DynamicDataSourceManager;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.ServerUtil;
import org.prinevik.commons.util.StringUtil;

public class DefaultSystemKeyGenerator implements SystemKeyGenerator {

    /**
     * System property whose value, if set, is put in front of the setup license property name.
     */
    public static final String SYSTEM_PROPERTY_WFLOW_LICENSE_PREFIX = "license.prefix";

    @Override
    public void init() {
        LogUtil.info(LicenseManager.class.getName(), "Initializing license system key generator " + this.getClass().getName());
    }

    @Override
    public void shutdown() {
        ServerUtil.unregisterServer();
        ServerUtil.deleteNode(new String[]{ServerUtil.getServerName()});
        LogUtil.info(LicenseManager.class.getName(), "Shutdown license system key generator " + this.getClass().getName());
    }

    @Override
    public boolean isEnvironmentCompatible() {
        String systemKeyProperty = System.getProperty("wflow.systemkey");
        // This generator applies only when the wflow.systemkey property equals "default", ignoring
        // case; an unset property gives false.
        boolean isEnvCompatible = "default".equalsIgnoreCase(systemKeyProperty);
        return isEnvCompatible;
    }

    @Override
    public String generateSystemKey(String profile) {
        String systemKey = null;
        try {
            //get default interface
            try {
                // getLocalHost can throw, and getByInetAddress can return null, which
                // generateNetworkSystemKey turns into a null key; exceptions are swallowed so the
                // interface scan below still runs.
                InetAddress ip = InetAddress.getLocalHost();
                NetworkInterface currentInterface = NetworkInterface.getByInetAddress(ip);
                systemKey = generateNetworkSystemKey(profile, currentInterface);
            } catch (Exception e) {}
            //if no default interface, find from list
            if(systemKey == null) {
                Enumeration e = NetworkInterface.getNetworkInterfaces();

                // Stops at the first interface with a non-empty hardware address, so the result
                // follows enumeration order; null is returned if none has one.
                while(systemKey == null && e.hasMoreElements())
                {
                    NetworkInterface currentInterface = (NetworkInterface) e.nextElement();
                    systemKey = generateNetworkSystemKey(profile, currentInterface);
                }
            }
        } catch (IOException ex) {
            // SocketException from getNetworkInterfaces is an IOException and lands here, leaving
            // the key null.
            LogUtil.error(LicenseManager.class.getName(), ex, "");
        }
        return systemKey;
    }

    @Override
    public boolean isSystemKeyValid(String systemKey) {
        String currentProfile = DynamicDataSourceManager.getCurrentProfile();
        Collection systemKeySet = null;
        // Scoped by profile, e.g. profile "p1" gives "p1:networkInterfaces", since keys embed the
        // profile and differ between profiles.
        String cacheKey = currentProfile + ":networkInterfaces";

        Cache cache = AppUtil.getCache("org.prinevik.cache.SETUP_CACHE");
        if (cache != null) {
            systemKeySet = (Collection)cache.get(cacheKey);
        }

        // Built only on a cache miss; a set left empty by a SocketException is still cached and
        // reused on later calls.
        if (systemKeySet == null) {
            systemKeySet = new HashSet<>();

            //get list of possible network interfaces
            try {
                Enumeration e = NetworkInterface.getNetworkInterfaces();

                while(e.hasMoreElements())
                {
                    NetworkInterface ni = (NetworkInterface) e.nextElement();

                    // The one-argument overload reads the current profile again, matching the
                    // profile in the cache key.
                    String networkInterfaceSystemKey = generateNetworkSystemKey(ni);
                    if (networkInterfaceSystemKey != null) {
                        systemKeySet.add(networkInterfaceSystemKey);
                    }
                }
            } catch (SocketException ex) {
                LogUtil.error(LicenseManager.class.getName(), ex, "");
            }

            if (cache != null) {
                cache.put(cacheKey, systemKeySet);
            }
        }

        //check if system key exist in list of available network interface system keys
        boolean isValid = systemKey != null && systemKeySet.contains(systemKey);
        return isValid;
    }

    @Override
    public String getSystemKeyPrefix() {
        // With license prefix "X" the result is "X-NET-".
        return LicenseInfo.getInstance().getLicensePrefix() + "-NET-";
    }

    @Override
    public String getSetupLicensePropertyName() {
        String propertyName = "License";
        LicenseInfo licenseInfo = LicenseInfo.getInstance();

        // Clusterable licenses give each node its own property, "License_" plus that node's system
        // key; otherwise every node shares "License".
        if (licenseInfo.isClusterable()) {
            String currentProfile = DynamicDataSourceManager.getCurrentProfile();
            propertyName += "_" + LicenseManager.getSystemKey(currentProfile);
        }

        return getSetupLicensePropertyPrefix() + propertyName;
    }

    public String getSetupLicensePropertyPrefix() {
        String prefix = System.getProperty(SYSTEM_PROPERTY_WFLOW_LICENSE_PREFIX, "");
        // Prefix "p" and "p_" both become "p_"; an empty prefix stays empty, leaving plain
        // "License".
        if (!prefix.isEmpty() && !prefix.endsWith("_")) {
            prefix += "_";
        }
        return prefix;
    }

    @Override
    public String getSetupSystemKeyPropertyName() {
        return "";
    }

    @Override
    public String getSetupInfo(License license) {
        return "";
    }

    @Override
    public boolean isSystemKeyEditable() {
        return false;
    }

    @Override
    public String getCustomLicensePage(Map map) {
        return null;
    }

    protected String generateNetworkSystemKey(NetworkInterface networkInterface) {
        String currentProfile = DynamicDataSourceManager.getCurrentProfile();
        return generateNetworkSystemKey(currentProfile, networkInterface);
    }

    protected String generateNetworkSystemKey(String profile, NetworkInterface networkInterface) {
        String systemKey = null;
        if (networkInterface != null) {
            try {
                byte[] address = networkInterface.getHardwareAddress();
                if (address != null && address.length > 0) {
                    // The hardware address bytes are read as UTF-8 text and joined to the profile
                    // with ";" before hashing.
                    systemKey = profile + ";" + new String(address, "UTF-8");
                    systemKey = StringUtil.md5Base16Utf8(systemKey);
                }
            } catch (Exception ex) {
                LogUtil.error(LicenseManager.class.getName(), ex, "");
            }
        }
        // The prefix is added only when a hash exists, so an interface without a hardware address
        // yields null rather than a bare prefix.
        if (systemKey != null) {
            systemKey = getSystemKeyPrefix() + systemKey;
        }

        return systemKey;
    }
}

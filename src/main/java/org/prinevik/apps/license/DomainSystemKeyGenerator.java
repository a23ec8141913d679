/*
 * License key generator for multi-tenant hosting that licenses by request host name.
 * generateSystemKey uses the license signature, else the current request's server name with the
 * DOMAIN prefix, else the parent's container key. isSystemKeyValid needs isNodeLicensed to hold,
 * then matches the request's server name against the comma-separated domains after the prefix.
 */
package org.prinevik.apps.license;

import jakarta.servlet.http.HttpServletRequest;

import org.prinevik.commons.util.HostManager;
import org.prinevik.workflow.util.WorkflowUtil;

public class DomainSystemKeyGenerator extends ContainerSystemKeyGenerator {

    @Override
    public String getSystemKeyPrefix() {
        return LicenseInfo.getInstance().getLicensePrefix() + "-DOMAIN-";
    }

    @Override
    public boolean isEnvironmentCompatible() {
        boolean isMultiTenant = HostManager.isVirtualHostEnabled();
        String systemKeyProperty = System.getProperty("wflow.systemkey");
        // Requires virtual hosting to be enabled and wflow.systemkey set to "domain", ignoring
        // case.
        boolean isEnvCompatible = isMultiTenant && "domain".equalsIgnoreCase(systemKeyProperty);
        return isEnvCompatible;
    }

    @Override
    public String generateSystemKey(String profile) {
        License license = LicenseManager.getLicense();
        String systemKey = license.getSignature();

        // no signature in the license, use the requested server name
        if (systemKey == null || systemKey.trim().isEmpty()) {
            HttpServletRequest request = WorkflowUtil.getHttpServletRequest();
            String serverName = (request != null) ? request.getServerName() : null;
            systemKey = serverName;

            if (systemKey != null) {
                systemKey = getSystemKeyPrefix() + systemKey;
            } else {
                systemKey = super.generateSystemKey(profile);
            }
        }
        return systemKey;
    }

    @Override
    public boolean isSystemKeyValid(String systemKey) {
        boolean isNodeLicensed = isNodeLicensed();
        if (isNodeLicensed) {
            boolean isValid = false;
            // check for valid domains
            HttpServletRequest request = WorkflowUtil.getHttpServletRequest();
            String serverName = (request != null) ? request.getServerName() : null;
            if (serverName == null) {
                return false;
            }

            String prefix = getSystemKeyPrefix();
            if (systemKey.startsWith(prefix)) {
                String domains = systemKey.substring(prefix.length());
                // Limit -1 keeps trailing empty entries; "P-DOMAIN-a.com, *.b.com" gives "a.com"
                // and " *.b.com", trimmed below.
                String[] domainArray = domains.split(",", -1);
                for (String domain : domainArray) {
                    domain = domain.trim();
                    // "*.b.com" becomes ".b.com", so "x.b.com" matches by suffix but "b.com" does
                    // not; other entries need exact, case-sensitive equality.
                    if (domain.startsWith("*")) {
                        domain = domain.substring(1);
                        isValid = serverName.endsWith(domain);
                    } else {
                        isValid = serverName.equals(domain);
                    }

                    if (isValid) {
                        break;
                    }
                }

                return isValid;
            }
            // A key without the domain prefix leaves isValid false.
            return isValid;
        } else {
            // not allow domain license if node not licensed
            return false;
        }

    }

    @Override
    public boolean isClusterLicenseSystemKeyValid(License license) {
        String licenseSystemKey = license.getSignature();
        // Only signatures carrying the DOMAIN prefix pass; a null signature throws
        // NullPointerException here.
        boolean isValid = licenseSystemKey.startsWith(getSystemKeyPrefix());
        return isValid;
    }

}

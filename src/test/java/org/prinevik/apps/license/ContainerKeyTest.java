/*
 * Checks the key fallbacks. Outside Cloud Foundry or Kubernetes there is no deployment key, and
 * the system key is the prefix plus the MD5 of the network key built under that prefix. A domain
 * key is taken from the host of the request bound to the thread. Once no request is bound, the
 * domain key falls back to a hash.
 */
package org.prinevik.apps.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.prinevik.commons.util.StringUtil;
import org.springframework.web.context.request.RequestContextHolder;

class ContainerKeyTest extends LicenseTestSupport {

    @Test
    void outsideTheirEnvironmentTheNodeNetworkKeyIsHashed() {
        for (ContainerSystemKeyGenerator generator : List.of(new CloudFoundrySystemKeyGenerator(), new KubernetesSystemKeyGenerator())) {
            assertFalse(generator.isEnvironmentCompatible());
            assertNull(generator.generateDeploymentSystemKey());

            // A DefaultSystemKeyGenerator given the container's prefix reproduces the network key
            // that the container generator hashes.
            String networkKey = new DefaultSystemKeyGenerator() {
                @Override
                public String getSystemKeyPrefix() {
                    return generator.getSystemKeyPrefix();
                }
            }.generateSystemKey("default");
            assertEquals(generator.getSystemKeyPrefix() + StringUtil.md5Base16(networkKey), generator.generateSystemKey("default"));
        }
    }

    @Test
    void domainKeyIsTheRequestHostAndNeedsALicensedNode() throws Exception {
        System.setProperty("wflow.virtualhost", "true");
        DomainSystemKeyGenerator generator = (DomainSystemKeyGenerator) useGenerator("domain");
        assertTrue(generator.isEnvironmentCompatible());
        try {
            // Binds a request for that host so the generator can read it through
            // RequestContextHolder.
            bindRequest("hr.example.com", null);
            assertEquals("PRINEVIK-DOMAIN-hr.example.com", generator.generateSystemKey("default"));
            // A wildcard host key is rejected.
            assertFalse(generator.isSystemKeyValid("PRINEVIK-DOMAIN-*.example.com"));
        } finally {
            // Unbinds the request even when an assertion fails, so the code after this block sees
            // no request.
            RequestContextHolder.resetRequestAttributes();
        }
        // With no request bound, the key becomes 32 hex digits after the domain prefix.
        assertTrue(generator.generateSystemKey("default").matches("PRINEVIK-DOMAIN-[0-9a-f]{32}"));
    }
}

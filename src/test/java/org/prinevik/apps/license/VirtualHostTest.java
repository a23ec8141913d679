/*
 * Checks that, with wflow.virtualhost set, the system key and the settings kept by SetupManager
 * are separate for each host profile. A setting saved under host1 is absent under host2, and the
 * two profiles get different keys.
 */
package org.prinevik.apps.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;
import org.prinevik.commons.util.HostManager;
import org.prinevik.commons.util.SetupManager;

class VirtualHostTest extends LicenseTestSupport {

    @Test
    void keysAndSettingsArePerProfile() throws Exception {
        System.setProperty("wflow.virtualhost", "true");
        useGenerator("CloudFoundry");
        SetupManager setupManager = (SetupManager) context.getBean("setupManager");
        try {
            HostManager.setCurrentProfile("host1");
            String key1 = LicenseManager.getSystemKey();
            setupManager.updateSetting("colour", "blue");
            assertEquals("blue", setupManager.getSettingValue("colour"));

            HostManager.setCurrentProfile("host2");
            assertNotEquals(key1, LicenseManager.getSystemKey());
            assertNull(setupManager.getSettingValue("colour"));
        } finally {
            // Resets the profile even when an assertion fails, so later code in this JVM does not
            // run under host2.
            HostManager.resetProfile();
        }
    }
}

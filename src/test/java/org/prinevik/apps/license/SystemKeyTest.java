/*
 * Checks how LicenseManager picks a system key generator from the generator property. It also
 * checks the format and validity of the key the Default generator produces and how that key
 * depends on the profile, as well as the format and stability of the signature.
 */
package org.prinevik.apps.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SystemKeyTest extends LicenseTestSupport {

    @Test
    void generatorChosenByPropertyInAnyCase() throws Exception {
        // Spaces around the name and its letter case are ignored.
        assertInstanceOf(CustomSystemKeyGenerator.class, useGenerator(" cUsToM "));
        assertInstanceOf(CloudFoundrySystemKeyGenerator.class, useGenerator("cloudfoundry"));
        assertInstanceOf(DefaultSystemKeyGenerator.class, useGenerator("DEFAULT"));

        // auto-detection, with no cloud metadata service answering, ends at Default
        System.setProperty(VmSystemKeyGenerator.PROPERTY_METADATA_HOST, "127.0.0.1:" + CloudKeyTest.freePort());
        assertEquals(DefaultSystemKeyGenerator.class, useGenerator("unknown").getClass());
    }

    @Test
    void networkKeyOfThisMachineIsValidAndPerProfile() throws Exception {
        useGenerator("Default");
        String key = LicenseManager.getSystemKey();

        assertTrue(key.matches("PRINEVIK-NET-[0-9a-f]{32}"), key);
        assertTrue(LicenseManager.isSystemKeyValid(key));
        assertFalse(LicenseManager.isSystemKeyValid("PRINEVIK-NET-00000000000000000000000000000000"));
        assertFalse(LicenseManager.isSystemKeyValid(null));
        // Another profile gives a different key, while default gives the same key as the current
        // profile, which is default in this test.
        assertNotEquals(key, LicenseManager.getSystemKey("other"));
        assertEquals(key, LicenseManager.getSystemKey("default"));
    }

    @Test
    void signatureIsPerProfile() {
        String signature = LicenseManager.getSignature();
        assertTrue(signature.matches("[0-9a-f]{32}"), signature);
        assertEquals(signature, LicenseManager.getSignature());
    }
}

/*
 * Tests where enterprise licence text is stored and read. File and setup storage each return
 * exactly what was written. getLicense still gives the free default licence, because the text does
 * not verify without the vendor key. The tests also check that a configured licence prefix writes
 * both the prefixed and the plain setting, that reading falls back to the plain setting, and when
 * an expiry counts as passed.
 */
package org.prinevik.apps.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.Test;
import org.prinevik.commons.util.SetupManager;

class EnterpriseLicenseTest extends LicenseTestSupport {

    /**
     * A short hex body between the start and end markers: shaped like a licence but not one that
     * verifies.
     */
    static final String TEXT = LicenseManager.LICENSE_START + "\n0a1b2c3d\n" + LicenseManager.LICENSE_END;

    @Test
    void storedLicenceIsReadBackButNotVerifiedWithoutTheVendorKey() throws Exception {
        // The file copy carries a different suffix from the setup copy, so each read is shown to
        // come from its own store.
        LicenseManager.writeLicenseToFile(TEXT + " file");
        assertEquals(TEXT + " file", LicenseManager.readLicenseFromFile());
        assertFree(LicenseManager.getLicense());

        LicenseManager.writeLicenseToSetup(TEXT);
        assertEquals(TEXT, LicenseManager.readLicenseFromSetup());
        assertFree(LicenseManager.getLicense());
    }

    @Test
    void prefixedLicenceSettingAlsoWritesAndFallsBackToPlainLicense() throws Exception {
        SetupManager setupManager = (SetupManager) context.getBean("setupManager");
        // The prefix is joined with an underscore, so "acme" names the setting acme_License.
        System.setProperty(DefaultSystemKeyGenerator.SYSTEM_PROPERTY_WFLOW_LICENSE_PREFIX, "acme");
        try {
            LicenseManager.writeLicenseToSetup(TEXT + " prefixed");
            assertEquals(TEXT + " prefixed", setupManager.getSettingValue("acme_License"));
            assertEquals(TEXT + " prefixed", setupManager.getSettingValue(LicenseManager.SETTING_LICENSE_PROPERTY));

            // Under a prefix with nothing stored, reading falls back to the plain licence setting.
            System.setProperty(DefaultSystemKeyGenerator.SYSTEM_PROPERTY_WFLOW_LICENSE_PREFIX, "other_");
            assertEquals(TEXT + " prefixed", LicenseManager.readLicenseFromSetup());
        } finally {
            // The prefix is a JVM-wide property, so it is cleared to keep later tests on the plain
            // setting.
            System.clearProperty(DefaultSystemKeyGenerator.SYSTEM_PROPERTY_WFLOW_LICENSE_PREFIX);
        }
    }

    @Test
    void expiry() {
        License license = new License();
        // A licence with no expiry never counts as expired.
        assertFalse(LicenseManager.isLicenseExpired(license));
        // One minute in the past counts as expired, and one minute ahead does not.
        license.setExpiry(new Date(System.currentTimeMillis() - 60000));
        assertTrue(LicenseManager.isLicenseExpired(license));
        license.setExpiry(new Date(System.currentTimeMillis() + 60000));
        assertFalse(LicenseManager.isLicenseExpired(license));
    }

    /**
     * The free default licence has the default holder and type, an amount of 3 and an empty
     * signature.
     */
    private static void assertFree(License license) {
        assertEquals(LicenseManager.DEFAULT_LICENSE_HOLDER, license.getHolder());
        assertEquals(3, license.getAmount());
        assertEquals(LicenseManager.DEFAULT_LICENSE_TYPE, license.getType());
        assertEquals("", license.getSignature());
    }
}

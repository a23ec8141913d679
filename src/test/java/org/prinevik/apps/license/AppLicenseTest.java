/*
 * Tests the app licence path. A License is generated into text, verified back and compared field
 * by field. The app licence type decides whether an AppDefinition counts as protected. Text that
 * does not verify yields null rather than an exception. The app helper generates every licence
 * with an empty signature, so its cases differ only by type.
 */
package org.prinevik.apps.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;
import org.prinevik.apps.app.model.AppDefinition;

class AppLicenseTest extends LicenseTestSupport {

    @Test
    void appLicenceRoundTrip() throws Exception {
        License license = new License();
        license.setSubject("crm");
        license.setHolder("Acme");
        license.setType(LicenseManager.PROTECTED_APP);
        license.setSignature("PRINEVIK-NET-abc");
        license.setInfo("5");
        license.setExpiry(new GregorianCalendar(2031, Calendar.MARCH, 4, 10, 30).getTime());

        // Generates the licence and then verifies it. Every field set above must come back.
        License read = LicenseManager.verifyAppLicense(LicenseManager.generateAppLicense(license));

        assertEquals("crm", read.getSubject());
        assertEquals("Acme", read.getHolder());
        assertEquals(LicenseManager.PROTECTED_APP, read.getType());
        assertEquals("PRINEVIK-NET-abc", read.getSignature());
        assertEquals("5", read.getInfo());
        // The expiry returns moved to the last second of its day, so a 10:30 expiry reads back as
        // 23:59:59.
        Calendar endOfDay = new GregorianCalendar(2031, Calendar.MARCH, 4, 23, 59, 59);
        assertEquals(endOfDay.getTime(), read.getExpiry());
    }

    @Test
    void protectedAppsByLicenceType() throws Exception {
        // Both protected types count as protected, while a community licence and a definition
        // without a licence do not.
        assertTrue(LicenseManager.isProtectedApp(app(LicenseManager.PROTECTED_APP)));
        assertTrue(LicenseManager.isProtectedApp(app(LicenseManager.PROTECTED_READONLY_APP)));
        assertFalse(LicenseManager.isProtectedApp(app(LicenseManager.COMMUNITY_APP)));
        assertFalse(LicenseManager.isProtectedApp(new AppDefinition()));

        // Only the read-only type passes the read-only check, so a plain protected licence is not
        // read-only.
        assertTrue(LicenseManager.isProtectedReadOnlyAppLicense(LicenseManager.verifyAppLicense(app(LicenseManager.PROTECTED_READONLY_APP).getLicense())));
        assertFalse(LicenseManager.isProtectedReadOnlyAppLicense(LicenseManager.verifyAppLicense(app(LicenseManager.PROTECTED_APP).getLicense())));
    }

    @Test
    void garbledLicenceGivesNull() {
        // Well-formed Base64 that is not a licence must give null, not an exception.
        assertNull(LicenseManager.verifyAppLicense("bm90IGEgbGljZW5jZQ=="));
    }

    private static AppDefinition app(String type) throws LicenseException {
        License license = new License();
        license.setSubject("app");
        license.setHolder("Acme");
        license.setType(type);
        // With an empty signature, these licences name no system key.
        license.setSignature("");
        AppDefinition appDef = new AppDefinition();
        appDef.setLicense(LicenseManager.generateAppLicense(license));
        return appDef;
    }
}

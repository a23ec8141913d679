/*
 * Tests the custom key generator, whose key comes from a setup setting. A bare value gets the
 * PRINEVIK-CUSTOM- prefix, and a value already carrying that prefix also yields a valid key. Only
 * the current generated key validates. A blank or null setting must validate nothing, not even the
 * prefix with an empty or blank suffix.
 */
package org.prinevik.apps.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.prinevik.commons.util.SetupManager;

class CustomKeyTest extends LicenseTestSupport {

    @Test
    void generatedKeyIsValidForABareOrPrefixedSetting() throws Exception {
        SystemKeyGenerator generator = useGenerator("Custom");
        SetupManager setupManager = (SetupManager) context.getBean("setupManager");

        setupManager.updateSetting(generator.getSetupSystemKeyPropertyName(), "abc");
        String key = LicenseManager.getSystemKey();
        assertEquals("PRINEVIK-CUSTOM-abc", key);
        assertTrue(LicenseManager.isSystemKeyValid(key));
        // Neither the bare setting value nor a key differing by one character is valid.
        assertFalse(LicenseManager.isSystemKeyValid("abc"));
        assertFalse(LicenseManager.isSystemKeyValid("PRINEVIK-CUSTOM-abd"));

        setupManager.updateSetting(generator.getSetupSystemKeyPropertyName(), "PRINEVIK-CUSTOM-xyz");
        // Once the setting changes, the new key validates and the earlier key stops validating.
        assertTrue(generator.isSystemKeyValid(generator.generateSystemKey("default")));
        assertFalse(generator.isSystemKeyValid(key));
    }

    @Test
    void emptySettingValidatesNoKey() throws Exception {
        SystemKeyGenerator generator = useGenerator("Custom");
        SetupManager setupManager = (SetupManager) context.getBean("setupManager");

        // A single-space value must validate neither the space nor the prefix followed by a space.
        setupManager.updateSetting(generator.getSetupSystemKeyPropertyName(), " ");
        assertFalse(generator.isSystemKeyValid("PRINEVIK-CUSTOM- "));
        assertFalse(generator.isSystemKeyValid(" "));
        // With the setting cleared to null, neither the bare prefix nor a null key may validate.
        setupManager.updateSetting(generator.getSetupSystemKeyPropertyName(), null);
        assertFalse(generator.isSystemKeyValid("PRINEVIK-CUSTOM-"));
        assertFalse(generator.isSystemKeyValid(null));
    }
}

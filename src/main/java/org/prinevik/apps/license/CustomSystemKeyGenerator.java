/*
 * Lets an administrator set the system key by hand. The mode is chosen when the system property
 * wflow.systemkey equals "custom" in any case. The key is read from the "systemKey" setting and
 * prefixed with "-CUSTOM-" when it lacks that prefix. isSystemKeyValid compares against the same
 * stored setting, the key is marked editable, and the license page uses its own template.
 */
package org.prinevik.apps.license;

import java.util.Map;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.form.model.Form;
import org.prinevik.commons.util.SetupManager;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.workflow.util.WorkflowUtil;

public class CustomSystemKeyGenerator extends DefaultSystemKeyGenerator {
    
    public static final String SETTING_SYSTEM_KEY_PROPERTY = "systemKey";
    
    @Override
    public String getSystemKeyPrefix() {
        return LicenseInfo.getInstance().getLicensePrefix() + "-CUSTOM-";
    }

    @Override
    public String getSetupSystemKeyPropertyName() {
        // The same setting name that generateSystemKey and isSystemKeyValid read.
        return SETTING_SYSTEM_KEY_PROPERTY;
    }
    
    @Override
    public boolean isEnvironmentCompatible() {
        String systemKeyProperty = System.getProperty("wflow.systemkey");
        boolean isEnvCompatible = "custom".equalsIgnoreCase(systemKeyProperty);
        return isEnvCompatible;
    }
    
    @Override
    public String generateSystemKey(String profile) {
        //get the custom system key from setup manager
        SetupManager setupManager = (SetupManager) WorkflowUtil.getApplicationContext().getBean("setupManager");
        // An unset setting returns null unchanged. A stored "abc" becomes prefix + "abc", and an
        // already prefixed value is kept as is. A blank value becomes the bare prefix, which
        // isSystemKeyValid still rejects.
        String systemKey = setupManager.getSettingValue(SETTING_SYSTEM_KEY_PROPERTY);
        


        if (systemKey != null) {
            String systemKeyPrefix = getSystemKeyPrefix();
            if (!systemKey.startsWith(systemKeyPrefix)) {
                systemKey = systemKeyPrefix + systemKey;
            }
        }
        
        return systemKey;
    }

    @Override
    public boolean isSystemKeyValid(String systemKey) {        
        String systemKeyPrefix = getSystemKeyPrefix();
        
        //get the current system key
        SetupManager setupManager = (SetupManager) WorkflowUtil.getApplicationContext().getBean("setupManager");
        String savedSystemKey = setupManager.getSettingValue(SETTING_SYSTEM_KEY_PROPERTY);
        
        // Valid when it equals the key generateSystemKey forms from a non-empty stored value: a
        // bare stored "abc" gives prefix + "abc".
        boolean isValid = (savedSystemKey != null && !savedSystemKey.trim().isEmpty() && (savedSystemKey.startsWith(systemKeyPrefix) ? savedSystemKey : systemKeyPrefix + savedSystemKey).equals(systemKey));
        
        return isValid; 
    }
    
    @Override
    public boolean isSystemKeyEditable() {
        // Always editable, unlike the generated keys of the other generators.
        return true;
    }
    
    @Override
    public String getCustomLicensePage(Map map) {
        PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        String content = pluginManager.getPluginFreeMarkerTemplate(map, Form.class.getName(), "/templates/licenseCustom.ftl", "message/app/console");
        
        return content;
    }
}

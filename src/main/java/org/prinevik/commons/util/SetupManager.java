package org.prinevik.commons.util;

import java.util.Collection;

import org.prinevik.commons.spring.model.Setting;

/**
 * Reads and writes the setup settings of the current profile.
 */
public class SetupManager {

    private final SetupDao setupDao;

    public SetupManager(SetupDao setupDao) {
        this.setupDao = setupDao;
    }

    /**
     * The base directory: the system property wflow.home.
     */
    public static String getBaseDirectory() {
        return System.getProperty("wflow.home");
    }

    public Setting getSettingByProperty(String property) {
        Collection<Setting> settings = setupDao.find("WHERE property=?", new Object[]{property}, null, null, null, null);
        return settings.isEmpty() ? null : settings.iterator().next();
    }

    public String getSettingValue(String property) {
        Setting setting = getSettingByProperty(property);
        return (setting != null) ? setting.getValue() : null;
    }

    public void saveSetting(Setting setting) {
        setupDao.saveOrUpdate(setting);
    }

    /**
     * Creates the setting, or changes its value.
     */
    public void updateSetting(String property, String value) {
        Setting setting = new Setting();
        setting.setProperty(property);
        setting.setValue(value);
        saveSetting(setting);
    }
}

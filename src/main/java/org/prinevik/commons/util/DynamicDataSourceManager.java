package org.prinevik.commons.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The profile, and so the settings database, in use.
 */
public class DynamicDataSourceManager {

    public static final String DEFAULT_PROFILE = "default";

    /**
     * The profile set on this thread through HostManager, else the configured currentProfile.
     */
    public static String getCurrentProfile() {
        String profile = HostManager.getCurrentProfile();
        return (profile != null) ? profile : getProfileProperties().getProperty("currentProfile");
    }

    /**
     * wflow.home/app_datasource.properties, with currentProfile "default" when absent.
     */
    public static Properties getProfileProperties() {
        Properties properties = new Properties();
        File file = new File(SetupManager.getBaseDirectory(), "app_datasource.properties");
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException ex) {
                LogUtil.error(DynamicDataSourceManager.class.getName(), ex, "Error reading " + file);
            }
        }
        if (properties.getProperty("currentProfile") == null) {
            properties.setProperty("currentProfile", DEFAULT_PROFILE);
        }
        return properties;
    }
}

package org.prinevik.commons.util;

import java.io.File;

import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Hands out connections to the H2 settings database of the current profile, wflow.home/data/<profile>,
 * creating the settings table when missing. Nodes on the same wflow.home share it (AUTO_SERVER).
 */
public class DynamicDataSource extends DriverManagerDataSource {

    @Override
    public String getUrl() {
        String path = new File(SetupManager.getBaseDirectory(), "data/" + DynamicDataSourceManager.getCurrentProfile()).getAbsolutePath();
        return "jdbc:h2:" + path + ";AUTO_SERVER=TRUE;INIT=CREATE TABLE IF NOT EXISTS app_setting(property VARCHAR(255) PRIMARY KEY, setting_value VARCHAR)";
    }
}

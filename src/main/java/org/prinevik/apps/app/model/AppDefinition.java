package org.prinevik.apps.app.model;

/**
 * An app, with the licence text it was published with.
 */
public class AppDefinition {

    private String license;

    public String getLicense() {
        return license;
    }

    public void setLicense(String license) {
        this.license = license;
    }
}

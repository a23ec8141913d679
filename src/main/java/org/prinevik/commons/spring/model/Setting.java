/*
 * Serializable bean that holds a property name and its string value. SetupDao turns each
 * app_setting row into one of these and writes it back the same way.
 */
package org.prinevik.commons.spring.model;

import java.io.Serializable;

/**
 * One setup setting: a property and its value.
 */
public class Setting implements Serializable {

    private String property;
    private String value;

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}

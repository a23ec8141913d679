package org.prinevik.apps.form.model;

/**
 * A form; its class loader finds the licence page templates.
 */
public class Form {
}

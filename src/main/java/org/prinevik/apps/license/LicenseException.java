/*
 * Checked exception that carries only a wrapped cause, so callers must catch or declare it.
 */
package org.prinevik.apps.license;

public class LicenseException extends Exception {

    public LicenseException(Throwable cause) {
        super(cause);
    }
}

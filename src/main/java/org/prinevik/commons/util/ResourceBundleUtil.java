/*
 * Looks up message text by key. An unknown key throws MissingResourceException rather than
 * returning null.
 */
package org.prinevik.commons.util;

import java.util.ResourceBundle;

public class ResourceBundleUtil {

    public static final String MESSAGE_PATH = "message/app/console";

    public static String getMessage(String key) {
        return ResourceBundle.getBundle(MESSAGE_PATH).getString(key);
    }
}

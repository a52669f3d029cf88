/*
 * Loads the client UI's message bundle for the JVM's default locale on each call.
 */
package com.selmero.common.util;

import java.util.Locale;
import java.util.ResourceBundle;

public class I18N {
    public static final String BUNDLE = "com.selmero.client.ui.messages";

    public static ResourceBundle getResourceBundle() {
        return ResourceBundle.getBundle(BUNDLE, Locale.getDefault());
    }
}

/*
 * Looks up the authorization actions' localized texts through one shared instance; getString
 * resolves the bundle for the current locale on every call.
 */
package com.dallerix.modeler.security.policy.rolebased.actions.messages;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.pentaho.platform.util.messages.LocaleHelper;

/**
 * Messages of the authorization actions, read from messages.properties in this package.
 */
public class Messages {

    private static final String BUNDLE_NAME = "com.dallerix.modeler.security.policy.rolebased.actions.messages.messages";

    private static final Messages INSTANCE = new Messages();

    public static Messages getInstance() {
        return INSTANCE;
    }

    public String getString(String key) {
        try {
            return ResourceBundle.getBundle(BUNDLE_NAME, LocaleHelper.getLocale()).getString(key);
        } catch (MissingResourceException e) {
            // A missing key comes back marked instead of thrown, e.g. "title" gives "!title!".
            return "!" + key + "!";
        }
    }
}

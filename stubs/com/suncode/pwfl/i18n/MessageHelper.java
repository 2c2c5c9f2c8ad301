// Stand-in for the platform's message helper: the texts of the "messages" bundle of this project.
package com.suncode.pwfl.i18n;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.springframework.context.i18n.LocaleContextHolder;

public class MessageHelper {

    private static final ResourceBundle.Control control =
            ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);

    /**
     * The text in the current locale.
     */
    public static String getMessage(String key) {
        return getMessage(key, LocaleContextHolder.getLocale());
    }

    /**
     * The key itself when the bundle has no text for it.
     */
    public static String getMessage(String key, Locale locale) {
        try {
            return ResourceBundle.getBundle("messages", locale, control).getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}

package com.talrarex.i18n;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * The translations that an installation adds of its own, in the "custom" bundle on the class path
 * (custom.properties, custom_pl.properties, ...). A key without one is its own text.
 */
public class I18NCustom extends I18N
{
    private static final Logger log = Logger.getLogger(I18NCustom.class);
    private static final ResourceBundle.Control control =
        ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);

    public I18NCustom(Locale locale)
    {
        super(locale);
    }

    /**
     * The translation of the key, or the key itself, with the miss logged.
     */
    public String getString(String key)
    {
        String translation = translate(key);
        if (translation == null)
        {
            log.debug("No custom translation of [" + key + "] for locale [" + locale + "]");
            return key;
        }
        return translation;
    }

    /**
     * The translation of the key, or the key itself.
     */
    public String getStringSilent(String key)
    {
        String translation = translate(key);
        return translation == null ? key : translation;
    }

    private String translate(String key)
    {
        try
        {
            return ResourceBundle.getBundle("custom", locale, control).getString(key);
        }
        catch (MissingResourceException e)
        {
            return null;
        }
    }
}

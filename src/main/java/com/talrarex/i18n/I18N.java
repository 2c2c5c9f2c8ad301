package com.talrarex.i18n;

import java.util.Locale;

import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Translations for one locale.
 */
public class I18N
{
    protected final Locale locale;

    /**
     * For the current locale of the system.
     */
    public I18N()
    {
        this(LocaleContextHolder.getLocale());
    }

    public I18N(Locale locale)
    {
        this.locale = locale;
    }
}

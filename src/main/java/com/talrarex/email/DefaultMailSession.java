package com.talrarex.email;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.mail.Session;

/**
 * The system's default mail settings, from mail.properties on the class path. A JVM system
 * property of the same name overrides a value.
 */
public class DefaultMailSession
{
    private static final Properties settings = new Properties();

    static
    {
        try (InputStream in = DefaultMailSession.class.getResourceAsStream("/mail.properties"))
        {
            settings.load(in);
        }
        catch (IOException e)
        {
            throw new IllegalStateException("Cannot read mail.properties", e);
        }
    }

    public static String get(String key)
    {
        return System.getProperty(key, settings.getProperty(key));
    }

    /**
     * The sender's address.
     */
    public static String from()
    {
        return get("mail.from");
    }

    /**
     * The sender's name.
     */
    public static String fromPersonal()
    {
        return get("mail.from.personal");
    }

    /**
     * A mail session with the SMTP settings.
     */
    public static Session getSession()
    {
        Properties properties = new Properties();
        for (String key : settings.stringPropertyNames())
        {
            properties.setProperty(key, get(key));
        }
        return Session.getInstance(properties);
    }
}

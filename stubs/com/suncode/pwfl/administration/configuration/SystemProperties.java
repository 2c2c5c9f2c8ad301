// Stand-in for the platform's system settings: a setting is the JVM system property of the
// parameter's name, false when it is not set.
package com.suncode.pwfl.administration.configuration;

public class SystemProperties {

    public static Boolean getBoolean(DefinedSystemParameter parameter) {
        return Boolean.getBoolean(parameter.name());
    }
}

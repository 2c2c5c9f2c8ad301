// Stand-in for the platform's defined system parameters: only the one this project reads.
package com.suncode.pwfl.administration.configuration;

public enum DefinedSystemParameter {
    AUTHORIZE_USER_FOR_FILE
}

// Stand-in for the platform's licence accessor. No licence can be loaded here, so the one it
// gives blocks everything.
package com.suncode.pwfl.license;

public class LicenseAccessor {

    public static LicenseData getInstance() {
        return new LicenseData();
    }
}

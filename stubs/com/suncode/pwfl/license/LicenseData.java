// Stand-in for the platform's licence data: always all blocked.
package com.suncode.pwfl.license;

public class LicenseData {

    public boolean isAllBlocked() {
        return true;
    }
}

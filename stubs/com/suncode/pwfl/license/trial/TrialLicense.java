// Stand-in for the platform's trial licence: never valid.
package com.suncode.pwfl.license.trial;

public class TrialLicense {

    public boolean isValid() {
        return false;
    }
}

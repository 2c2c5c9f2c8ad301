// Stand-in for the platform's trial licence service. There is no trial here: the trial it reads
// is never valid.
package com.suncode.pwfl.license.trial.service;

import com.suncode.pwfl.license.trial.TrialLicense;

public class TrialService {

    public TrialLicense readLicense() {
        return new TrialLicense();
    }
}

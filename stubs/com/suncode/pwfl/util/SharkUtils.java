// Stand-in for the platform's access to the workflow engine's administration.
package com.suncode.pwfl.util;

import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;

public class SharkUtils {

    private static final ExecutionAdministration executionAdministration = new ExecutionAdministration();

    public static ExecutionAdministration getExecutionAdministration() {
        return executionAdministration;
    }
}

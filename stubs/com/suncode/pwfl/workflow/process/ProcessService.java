// Stand-in for the platform's process service, reading the processes of the in-memory engine.
package com.suncode.pwfl.workflow.process;

import java.util.HashMap;
import java.util.Map;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfmodel.WfProcess;

public class ProcessService {

    /**
     * A fresh map of the process variables.
     */
    public Map<String, Object> getProcessContext(String processId) {
        return new HashMap<>(Shark.getInstance().getProcess(processId).getVariables());
    }

    public WfProcess getProcess(String processId, String[] joins) {
        return Shark.getInstance().getProcess(processId);
    }
}

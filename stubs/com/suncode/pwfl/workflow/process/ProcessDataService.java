// Stand-in for the platform's process data: values by process type, task type and key, kept in
// memory and filled by the host.
package com.suncode.pwfl.workflow.process;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProcessDataService {

    private final Map<String, String> data = new ConcurrentHashMap<>();

    public void setProcessData(String processTypeId, String taskTypeId, String key, String value) {
        data.put(processTypeId + "/" + taskTypeId + "/" + key, value);
    }

    /**
     * Null when no value is set.
     */
    public String getProcessData(String processTypeId, String taskTypeId, String key) {
        return data.get(processTypeId + "/" + taskTypeId + "/" + key);
    }
}

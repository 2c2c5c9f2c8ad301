// Stand-in for the workflow engine's running process: id, definition and variables.
package org.enhydra.shark.api.client.wfmodel;

import java.util.Map;

import org.enhydra.shark.xpdl.elements.WorkflowProcess;

public class WfProcess {

    private final String id;
    private final WorkflowProcess processDefinition;
    private final Map<String, Object> variables;

    public WfProcess(String id, WorkflowProcess processDefinition, Map<String, Object> variables) {
        this.id = id;
        this.processDefinition = processDefinition;
        this.variables = variables;
    }

    public String getId() {
        return id;
    }

    public WorkflowProcess getProcessDefinition() {
        return processDefinition;
    }

    public Map<String, Object> getVariables() {
        return variables;
    }
}

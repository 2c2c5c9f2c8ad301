// Stand-in for the workflow engine's process definition: its id and data fields.
package org.enhydra.shark.xpdl.elements;

import java.util.Map;

public class WorkflowProcess {

    private final String processDefinitionId;
    private final Map<String, DataField> dataFields;

    public WorkflowProcess(String processDefinitionId, Map<String, DataField> dataFields) {
        this.processDefinitionId = processDefinitionId;
        this.dataFields = dataFields;
    }

    public String getProcessDefinitionId() {
        return processDefinitionId;
    }

    /**
     * Null when the definition has no such field.
     */
    public DataField getDataField(String id) {
        return dataFields.get(id);
    }
}

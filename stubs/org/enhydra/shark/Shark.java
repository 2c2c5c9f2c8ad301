// Stand-in for the workflow engine: an in-memory engine holding the running processes, their
// activities and the process definitions, which the host adds.
package org.enhydra.shark;

import com.suncode.pwfl.workflow.activity.ActivityEntity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

public class Shark {

    private static final Shark instance = new Shark();

    private final Map<String, WfProcess> processes = new ConcurrentHashMap<>();
    private final Map<String, ActivityEntity> activities = new ConcurrentHashMap<>();
    private final Map<String, WorkflowProcess> definitions = new ConcurrentHashMap<>();

    public static Shark getInstance() {
        return instance;
    }

    public SharkTransaction createTransaction() throws TransactionException {
        return new SharkTransaction();
    }

    /**
     * Nothing is cached apart from the engine's own maps, so there is nothing to empty.
     */
    public void emptyCaches(SharkTransaction transaction) {
    }

    /**
     * Adds a running process, and its definition.
     */
    public void addProcess(WfProcess process) {
        processes.put(process.getId(), process);
        definitions.put(process.getProcessDefinition().getProcessDefinitionId(), process.getProcessDefinition());
    }

    public void addActivity(String processId, ActivityEntity activity) {
        activities.put(processId + "/" + activity.getActivityId(), activity);
    }

    /**
     * Fails when there is no such process.
     */
    public WfProcess getProcess(String processId) {
        WfProcess process = processes.get(processId);
        if (process == null) {
            throw new IllegalArgumentException("No process " + processId);
        }
        return process;
    }

    /**
     * Fails when the process has no such activity.
     */
    public ActivityEntity getActivity(String processId, String activityId) {
        ActivityEntity activity = activities.get(processId + "/" + activityId);
        if (activity == null) {
            throw new IllegalArgumentException("No activity " + activityId + " in process " + processId);
        }
        return activity;
    }

    public WorkflowProcess getDefinition(String definitionId) {
        return definitions.get(definitionId);
    }
}

// Stand-in for the platform's activity: its id, the resource (user) that took it, the users it is
// assigned to, and its variables.
package com.suncode.pwfl.workflow.activity;

import java.util.Map;
import java.util.Set;

public class ActivityEntity {

    private final String activityId;
    private final String resourceId;
    private final Set<ActivityAssignment> assignments;
    private final Map<String, Object> variables;

    public ActivityEntity(String activityId, String resourceId, Set<ActivityAssignment> assignments,
            Map<String, Object> variables) {
        this.activityId = activityId;
        this.resourceId = resourceId;
        this.assignments = assignments;
        this.variables = variables;
    }

    public String getActivityId() {
        return activityId;
    }

    public String getResourceId() {
        return resourceId;
    }

    public Set<ActivityAssignment> getAssignments() {
        return assignments;
    }

    public Map<String, Object> getVariables() {
        return variables;
    }
}

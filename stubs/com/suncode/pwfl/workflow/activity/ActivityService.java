// Stand-in for the platform's activity service, reading the activities of the in-memory engine.
package com.suncode.pwfl.workflow.activity;

import java.util.HashMap;
import java.util.Map;

import org.enhydra.shark.Shark;

public class ActivityService {

    public Map<String, Object> getActivityContext(String processId, String activityId) {
        return new HashMap<>(Shark.getInstance().getActivity(processId, activityId).getVariables());
    }

    public ActivityEntity getActivity(String processId, String activityId, String[] joins) {
        return Shark.getInstance().getActivity(processId, activityId);
    }
}

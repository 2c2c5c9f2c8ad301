// Stand-in for the platform's activity assignment: a user the activity is assigned to.
package com.suncode.pwfl.workflow.activity;

public class ActivityAssignment {

    private final String userName;

    public ActivityAssignment(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }
}

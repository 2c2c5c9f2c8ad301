// Stand-in for the platform's service factory: the services are beans of the Spring context.
package com.suncode.pwfl.util;

import com.suncode.pwfl.administration.user.UserService;
import com.suncode.pwfl.workflow.activity.ActivityService;
import com.suncode.pwfl.workflow.process.ProcessService;

public class ServiceFactory {

    public static ProcessService getProcessService() {
        return SpringContext.getBean(ProcessService.class);
    }

    public static ActivityService getActivityService() {
        return SpringContext.getBean(ActivityService.class);
    }

    public static UserService getUserService() {
        return SpringContext.getBean(UserService.class);
    }
}

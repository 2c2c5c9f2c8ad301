// Stand-in for the platform's SpringContext: declared as a bean in applicationContext.xml, it
// keeps the Spring context that created it and hands out its beans by type.
package com.suncode.pwfl.util;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class SpringContext implements ApplicationContextAware {

    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    public static <T> T getBean(Class<T> type) {
        return context.getBean(type);
    }
}

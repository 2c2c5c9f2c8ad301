// Stand-in for the plug-in framework's module accessor: the modules of a type are the beans of
// that type in the Spring context.
package com.suncode.plugin.framework;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class ModuleAccessor implements ApplicationContextAware {

    private ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    public <T> List<Module<T>> getModules(Class<T> type) {
        List<Module<T>> modules = new ArrayList<>();
        for (T object : context.getBeansOfType(type).values()) {
            modules.add(new Module<>(object));
        }
        return modules;
    }
}

// Stand-in for the plug-in framework's module: the object a plug-in registers.
package com.suncode.plugin.framework;

public class Module<T> {

    private final T object;

    public Module(T object) {
        this.object = object;
    }

    public T getObject() {
        return object;
    }
}

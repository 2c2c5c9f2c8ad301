// Stand-in for the workflow engine's data field: a variable's type in a process definition.
package org.enhydra.shark.xpdl.elements;

public class DataField {

    private final String type;

    public DataField(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}

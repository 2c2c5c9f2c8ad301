// Stand-in for the platform's variable formatter: a date as a date (with the time for a DATETIME
// field), any other value as its text.
package com.suncode.pwfl.workflow.variable.format;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.enhydra.shark.xpdl.elements.DataField;

public class ValueFormatter {

    public static String getFormattedValue(Object value, DataField dataField) {
        if (value instanceof Date) {
            boolean withTime = dataField != null && "DATETIME".equals(dataField.getType());
            return new SimpleDateFormat(withTime ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").format((Date) value);
        }
        return String.valueOf(value);
    }
}

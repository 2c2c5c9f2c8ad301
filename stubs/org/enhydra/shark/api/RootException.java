// Stand-in for the workflow engine's base exception.
package org.enhydra.shark.api;

public class RootException extends Exception {

    public RootException(String message) {
        super(message);
    }

    public RootException(Throwable cause) {
        super(cause);
    }
}

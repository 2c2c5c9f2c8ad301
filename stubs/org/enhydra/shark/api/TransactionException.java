// Stand-in for the workflow engine's transaction failure.
package org.enhydra.shark.api;

public class TransactionException extends RootException {

    public TransactionException(String message) {
        super(message);
    }
}

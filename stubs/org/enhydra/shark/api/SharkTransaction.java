// Stand-in for the workflow engine's transaction: the in-memory engine writes nothing through it,
// so it only knows whether it is still open.
package org.enhydra.shark.api;

import org.enhydra.shark.Shark;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

public class SharkTransaction {

    private boolean open = true;

    public void commit() {
        open = false;
    }

    public void rollback() {
        open = false;
    }

    public void release() {
        open = false;
    }

    public void checkOpen() throws TransactionException {
        if (!open) {
            throw new TransactionException("Transaction is closed");
        }
    }

    public WorkflowProcess getWorkflowProcess(String definitionId) throws TransactionException {
        checkOpen();
        return Shark.getInstance().getDefinition(definitionId);
    }
}

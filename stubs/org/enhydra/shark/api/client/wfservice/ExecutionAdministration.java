// Stand-in for the workflow engine's execution administration: the running processes of the
// in-memory engine, read in an open transaction.
package org.enhydra.shark.api.client.wfservice;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.client.wfmodel.WfProcess;

public class ExecutionAdministration {

    /**
     * Fails when there is no such process.
     */
    public WfProcess getProcess(SharkTransaction transaction, String processId) throws TransactionException {
        transaction.checkOpen();
        return Shark.getInstance().getProcess(processId);
    }
}

package com.talrarex.util;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/**
 * Helpers over the workflow engine.
 */
public class SharkFunctions
{
    private static final Logger log = Logger.getLogger(SharkFunctions.class);

    /**
     * The process definition that the engine holds under this id, read in a transaction of its
     * own; null when there is none.
     */
    public static WorkflowProcess getWorkflowProcessByDefId(String definitionId) throws Exception
    {
        SharkTransaction transaction = Shark.getInstance().createTransaction();
        try
        {
            return transaction.getWorkflowProcess(definitionId);
        }
        finally
        {
            ClearSharkTransaction(transaction);
        }
    }

    /**
     * Releases a transaction after use. A null transaction is skipped.
     */
    public static void ClearSharkTransaction(SharkTransaction transaction)
    {
        if (transaction != null)
        {
            transaction.release();
            log.debug("Transaction released");
        }
    }
}

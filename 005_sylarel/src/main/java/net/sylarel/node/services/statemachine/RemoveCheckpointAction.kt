/*
 * Transaction callback that removes one run id's checkpoint through the manager's checkpoint
 * storage, passing true, and returns the storage's Boolean result.
 */
package net.sylarel.node.services.statemachine

import net.sylarel.core.flows.StateMachineRunId
import net.sylarel.nodeapi.internal.persistence.DatabaseTransaction

private class RemoveCheckpointAction(private val id: StateMachineRunId,
                                     private val stateMachineManager: MultiThreadedStateMachineManager
) : (DatabaseTransaction) -> Boolean {
    override fun invoke(transaction: DatabaseTransaction): Boolean = stateMachineManager.checkpointStorage.removeCheckpoint(id, true)
}

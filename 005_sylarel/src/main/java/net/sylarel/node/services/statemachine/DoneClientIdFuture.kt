package net.sylarel.node.services.statemachine

import net.sylarel.core.concurrent.CordaFuture
import net.sylarel.core.flows.StateMachineRunId
import net.sylarel.core.internal.FlowStateMachineHandle

/** Handle for a flow with a client ID that has no flow logic, only its run id and result future. */
class DoneClientIdFuture(override val id: StateMachineRunId, override val resultFuture: CordaFuture<Any?>, val clientId: String?) : FlowStateMachineHandle<Any?> {
    /**
     * Always null, because this handle keeps only the run id and the result future.
     */
    override val logic: Nothing? = null
}

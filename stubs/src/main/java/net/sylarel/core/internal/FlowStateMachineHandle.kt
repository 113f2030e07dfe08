// Stands in for the platform's handle of a running flow.
package net.sylarel.core.internal

import net.sylarel.core.concurrent.CordaFuture
import net.sylarel.core.flows.StateMachineRunId

interface FlowStateMachineHandle<FLOWRETURN> {
    val logic: Any?
    val id: StateMachineRunId
    val resultFuture: CordaFuture<FLOWRETURN>
}

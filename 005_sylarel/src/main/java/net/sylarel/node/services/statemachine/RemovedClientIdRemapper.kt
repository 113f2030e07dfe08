/*
 * Remapper that drops a Removed client-ID entry when the user is permitted or is an admin, and
 * records that entry's flow id in removedFlowId. Every other entry is returned unchanged.
 */
package net.sylarel.node.services.statemachine

import java.security.Principal
import java.util.function.BiFunction
import kotlin.jvm.internal.Ref
import net.sylarel.core.flows.StateMachineRunId

private class RemovedClientIdRemapper(private val clientId: String, private val isAdmin: Boolean,
                                      private val user: Principal, private val removedFlowId: Ref.ObjectRef<StateMachineRunId?>
) : BiFunction<String, FlowWithClientIdStatus, FlowWithClientIdStatus?> {
    override fun apply(t: String, existingStatus: FlowWithClientIdStatus): FlowWithClientIdStatus? {
        return if (existingStatus is FlowWithClientIdStatus.Removed && (existingStatus.isPermitted(user) || isAdmin)) {
            // This is the only path that sets removedFlowId. Returning null removes the entry when
            // this is used as a map remapper.
            removedFlowId.element = existingStatus.flowId
            null
        } else {
            existingStatus
        }
    }
}

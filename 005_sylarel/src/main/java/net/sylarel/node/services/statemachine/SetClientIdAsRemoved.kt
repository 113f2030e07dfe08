/*
 * Remapper that turns an Active client-ID status into Removed, keeping its user and setting the
 * given run id and succeeded flag.
 */
package net.sylarel.node.services.statemachine

import java.util.function.BiFunction
import net.sylarel.core.flows.StateMachineRunId

private class SetClientIdAsRemoved(private val id: StateMachineRunId, private val succeeded: Boolean) :
    BiFunction<String, FlowWithClientIdStatus?, FlowWithClientIdStatus?> {
    override fun apply(t: String, oldStatus: FlowWithClientIdStatus?): FlowWithClientIdStatus.Removed {
        // A null or non-Active old status fails with IllegalArgumentException.
        val status = requireNotNull(oldStatus)
        require(status is FlowWithClientIdStatus.Active)
        return FlowWithClientIdStatus.Removed(id, status.user, succeeded)
    }
}

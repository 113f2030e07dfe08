/*
 * Function object that passes a run id and a timeout to the scheduler's custom-timeout reset.
 */
package net.sylarel.node.services.statemachine

import net.sylarel.core.flows.StateMachineRunId

private class CustomTimeoutResetter(private val scheduler: FlowTimeoutScheduler) : (StateMachineRunId, Long) -> Unit {
    override fun invoke(id: StateMachineRunId, timeout: Long) = scheduler.resetCustomTimeout(id, timeout)
}

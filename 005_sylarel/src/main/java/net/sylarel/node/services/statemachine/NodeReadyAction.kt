/*
 * Runs when the node is ready, in three steps: it resumes the restored checkpointed flows, starts
 * flow messaging, and then moves the lifecycle from UNSTARTED to STARTED. Messaging starts before
 * that transition. Each incoming external event is delivered only if the lifecycle is STARTED at
 * that moment; otherwise the StateMachineStoppedException is used.
 */
package net.sylarel.node.services.statemachine

import net.sylarel.core.flows.StateMachineRunId
import net.sylarel.ext.api.flow.StateMachineStoppedException

private class NodeReadyAction(
    private val stateMachineManager: MultiThreadedStateMachineManager,
    private val flows: Map<out StateMachineRunId, Checkpoint>
) : () -> Unit {
    override fun invoke() {
        MultiThreadedStateMachineManager.logger.info("Node ready, info: ${stateMachineManager.serviceHub.myInfo}")
        // Restored flows are resumed before messaging starts, so they are running before any
        // external event arrives.
        stateMachineManager.resumeRestoredFlows(flows)
        stateMachineManager.flowMessaging.start { _, deduplicationHandler ->
            // External events are only delivered while the state machine manager is started.
            stateMachineManager.lifeCycle.requireState(MultiThreadedStateMachineManager.State.STARTED, StateMachineStoppedException("Flow cannot be started. State machine is stopped.")) {
                stateMachineManager.deliverExternalEvent(deduplicationHandler.externalCause)
            }
        }
        MultiThreadedStateMachineManager.logger.info("Setting status to STARTED for node info: ${stateMachineManager.serviceHub.myInfo}")
        stateMachineManager.lifeCycle.transition(MultiThreadedStateMachineManager.State.UNSTARTED, MultiThreadedStateMachineManager.State.STARTED)
    }
}

package net.sylarel.node.services.statemachine

import net.sylarel.core.flows.StateMachineRunId
import net.sylarel.ext.api.flow.StateMachineStoppedException

private class NodeReadyAction(
    private val outerClass: MultiThreadedStateMachineManager,
    private val flows: Map<out StateMachineRunId, Checkpoint>
) : () -> Unit {
    override fun invoke() {
        MultiThreadedStateMachineManager.logger.info("Node ready, info: ${outerClass.serviceHub.myInfo}")
        // Restored flows resume before messaging starts and before the state becomes STARTED.
        outerClass.resumeRestoredFlows(flows)
        outerClass.flowMessaging.start { _, deduplicationHandler ->
            // External events are only delivered while the state machine manager is started.
            outerClass.lifeCycle.requireState(MultiThreadedStateMachineManager.State.STARTED, StateMachineStoppedException("Flow cannot be started. State machine is stopped.")) {
                outerClass.deliverExternalEvent(deduplicationHandler.externalCause)
            }
        }
        MultiThreadedStateMachineManager.logger.info("Setting status to STARTED for node info: ${outerClass.serviceHub.myInfo}")
        // Expects UNSTARTED; until this runs, requireState rejects external events with
        // StateMachineStoppedException.
        outerClass.lifeCycle.transition(MultiThreadedStateMachineManager.State.UNSTARTED, MultiThreadedStateMachineManager.State.STARTED)
    }
}

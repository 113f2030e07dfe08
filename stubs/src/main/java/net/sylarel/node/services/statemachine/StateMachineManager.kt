// Stands in for the platform's state machine manager types that the state-machine helpers name;
// plain declarations, since nothing reaches those helpers.
package net.sylarel.node.services.statemachine

import net.sylarel.core.flows.StateMachineRunId
import net.sylarel.core.internal.concurrent.OpenFuture
import net.sylarel.core.node.ServiceHub
import net.sylarel.core.utilities.contextLogger
import java.security.Principal

sealed class FlowWithClientIdStatus(val flowId: StateMachineRunId, val user: Principal) {
    class Active(flowId: StateMachineRunId, user: Principal, val resultFuture: OpenFuture<Any?>) : FlowWithClientIdStatus(flowId, user)
    class Removed(flowId: StateMachineRunId, user: Principal, val succeeded: Boolean) : FlowWithClientIdStatus(flowId, user)

    fun isPermitted(user: Principal): Boolean = user.name == this.user.name
}

interface FlowTimeoutScheduler {
    fun resetCustomTimeout(flowId: StateMachineRunId, timeoutSeconds: Long)
}

interface InvocationContext {
    fun principal(): Principal
}

interface StartFlowAction {
    val flowId: StateMachineRunId
    val context: InvocationContext
}

/**
 * Empty here, unlike the platform's, which declares the method executing a flow transition.
 */
interface TransitionExecutor

interface CheckpointStorage {
    fun removeCheckpoint(id: StateMachineRunId, mayHavePersistentResults: Boolean): Boolean
}

interface ExternalEvent

interface DeduplicationHandler {
    val externalCause: ExternalEvent
}

interface FlowMessaging {
    fun start(eventHandler: (Any?, DeduplicationHandler) -> Unit)
}

interface LifeCycle<S> {
    fun <T> requireState(state: S, exception: Throwable, block: () -> T): T
    fun transition(from: S, to: S)
}

/**
 * Abstract here, with collaborators as abstract members; the platform's is a concrete class taking
 * them in its constructor.
 */
abstract class MultiThreadedStateMachineManager {
    enum class State { UNSTARTED, STARTED, STOPPED }

    abstract val serviceHub: ServiceHub
    abstract val checkpointStorage: CheckpointStorage
    abstract val flowMessaging: FlowMessaging
    abstract val lifeCycle: LifeCycle<State>
    abstract fun resumeRestoredFlows(flows: Map<out StateMachineRunId, Checkpoint>)
    abstract fun deliverExternalEvent(event: ExternalEvent)

    companion object {
        val logger = contextLogger()
    }
}

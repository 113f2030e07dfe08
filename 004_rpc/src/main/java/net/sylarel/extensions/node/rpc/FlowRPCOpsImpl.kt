/*
 * Exposes flow pause, retry and checkpoint-dump operations over RPC by passing each call straight
 * to a StateMachineOperations instance. That instance is set only when update receives an
 * AfterNodeStart event, whose context is cast to ExtendedNodeServicesContext. Every other event
 * goes to the default update of NodeRpcOps. An RPC call made before that event reads an unset
 * lateinit property and throws UninitializedPropertyAccessException.
 */
package net.sylarel.extensions.node.rpc

import net.sylarel.client.rpc.proxy.FlowRPCOps
import net.sylarel.core.flows.StateMachineRunId
import net.sylarel.core.utilities.Try
import net.sylarel.ext.api.ExtendedNodeServicesContext
import net.sylarel.ext.api.NodeRpcOps
import net.sylarel.ext.api.flow.StateMachineOperations
import net.sylarel.nodeapi.internal.lifecycle.NodeInitialContext
import net.sylarel.nodeapi.internal.lifecycle.NodeLifecycleEvent

/**
 * Implementation of [FlowRPCOps] supporting flow lifecycle APIs.
 */
class FlowRPCOpsImpl : FlowRPCOps, NodeRpcOps<FlowRPCOps> {

    override val protocolVersion: Int = 10

    override val priority: Int = 1100

    override fun getVersion(nodeServicesContext: NodeInitialContext) = 1

    override val targetInterface: Class<FlowRPCOps> = FlowRPCOps::class.java

    /**
     * Assigned once in update; every operation below depends on it.
     */
    private lateinit var stateMachineOperations: StateMachineOperations

    override fun pauseFlow(id: StateMachineRunId): Boolean {
        return stateMachineOperations.pauseFlow(id)
    }

    override fun pauseAllFlows(): Boolean {
        return stateMachineOperations.pauseAllFlows()
    }

    override fun pauseAllHospitalizedFlows(): Boolean {
        return stateMachineOperations.pauseAllHospitalizedFlows()
    }

    override fun retryFlow(id: StateMachineRunId): Boolean {
        return stateMachineOperations.retryFlow(id)
    }

    override fun retryAllPausedFlows(): Boolean {
        return stateMachineOperations.retryAllPausedFlows()
    }

    override fun retryAllPausedHospitalizedFlows(): Boolean {
        return stateMachineOperations.retryAllPausedHospitalizedFlows()
    }

    /**
     * Both checkpoint methods go through checkpointDumper and return nothing to the caller.
     */
    override fun dumpCheckpoints() {
        stateMachineOperations.checkpointDumper.dumpCheckpoints()
    }

    override fun debugCheckpoints() {
        stateMachineOperations.checkpointDumper.debugCheckpoints()
    }

    /**
     * The AfterNodeStart branch yields the Try built by Try.on, carrying a success message on
     * success.
     */
    override fun update(nodeLifecycleEvent: NodeLifecycleEvent) = when (nodeLifecycleEvent) {
        is NodeLifecycleEvent.AfterNodeStart<*> -> {
            Try.on {
                val nodeServicesContext = nodeLifecycleEvent.nodeServicesContext
                // This cast smart-casts the context for the next line. If it fails, it throws
                // inside Try.on before the assignment, so stateMachineOperations stays unset.
                nodeServicesContext as ExtendedNodeServicesContext
                stateMachineOperations = nodeServicesContext.stateMachineOperations
                "${FlowRPCOpsImpl::class.java} successfully processed $nodeLifecycleEvent"
            }
        }
        else -> super.update(nodeLifecycleEvent)
    }

}

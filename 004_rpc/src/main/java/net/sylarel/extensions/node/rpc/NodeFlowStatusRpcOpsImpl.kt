/*
 * Answers flow-status queries over RPC: counts per flow state, details for one flow, and IDs of
 * flows matching a query. Each query is passed to a FlowStatusQueryProvider. The provider is taken
 * from the node's state machine operations when update handles AfterNodeStart. Until then, every
 * query reads an unset lateinit property and throws.
 */
package net.sylarel.extensions.node.rpc

import net.sylarel.client.rpc.proxy.NodeFlowStatusRpcOps
import net.sylarel.core.utilities.Try
import net.sylarel.ext.api.ExtendedNodeServicesContext
import net.sylarel.ext.api.NodeRpcOps
import net.sylarel.ext.api.flow.FlowStatusQueryProvider
import net.sylarel.nodeapi.flow.hospital.FlowInfo
import net.sylarel.nodeapi.flow.hospital.FlowState
import net.sylarel.nodeapi.flow.hospital.FlowStatusQuery
import net.sylarel.nodeapi.flow.hospital.FlowStatusQueryV2
import net.sylarel.nodeapi.internal.lifecycle.NodeInitialContext
import net.sylarel.nodeapi.internal.lifecycle.NodeLifecycleEvent

/**
 * Implementation of [NodeFlowStatusRpcOps].
 */
class NodeFlowStatusRpcOpsImpl : NodeFlowStatusRpcOps, NodeRpcOps<NodeFlowStatusRpcOps> {

    override val protocolVersion: Int = 10

    override val priority: Int = 1100

    override fun getVersion(nodeServicesContext: NodeInitialContext) = 1

    override val targetInterface: Class<NodeFlowStatusRpcOps> = NodeFlowStatusRpcOps::class.java

    @Volatile
    lateinit var flowStatusQueryProvider: FlowStatusQueryProvider

    override fun getFlowCounts(): Map<FlowState, Long> {
        return flowStatusQueryProvider.getFlowCounts()
    }

    /**
     * Returns whatever the provider returns for this ID, including null.
     */
    override fun getFlowStatus(flowId: String): FlowInfo? {
        return flowStatusQueryProvider.getFlowStatus(flowId)
    }

    /**
     * Each match is reduced to its uuid as a string, so clients receive plain flow IDs rather than
     * provider objects.
     */
    override fun getFlowsMatching(query: FlowStatusQuery): List<String> {
        return flowStatusQueryProvider.getFlowsMatching(query)
            .map { it.uuid.toString() }
    }

    /**
     * Same uuid-to-string reduction as getFlowsMatching, applied to results of the V2 query.
     */
    override fun getFlowsMatchingV2(query: FlowStatusQueryV2): List<String> {
        return flowStatusQueryProvider.getFlowsMatchingV2(query)
            .map { it.uuid.toString() }
    }

    override fun update(nodeLifecycleEvent: NodeLifecycleEvent) = when (nodeLifecycleEvent) {
        is NodeLifecycleEvent.AfterNodeStart<*> -> {
            Try.on {
                val nodeServicesContext = nodeLifecycleEvent.nodeServicesContext
                // A failed cast throws inside Try.on, leaving flowStatusQueryProvider unassigned.
                nodeServicesContext as ExtendedNodeServicesContext
                flowStatusQueryProvider = nodeServicesContext.stateMachineOperations.flowStatusQueryProvider
                "${NodeFlowStatusRpcOpsImpl::class.java} successfully processed $nodeLifecycleEvent"
            }
        }
        else -> super.update(nodeLifecycleEvent)
    }
}

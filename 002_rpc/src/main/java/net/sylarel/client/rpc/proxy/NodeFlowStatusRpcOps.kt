package net.sylarel.client.rpc.proxy

import net.sylarel.client.rpc.internal.security.READ_ONLY
import net.sylarel.client.rpc.internal.security.RpcPermissionGroup
import net.sylarel.core.messaging.RPCOps
import net.sylarel.nodeapi.flow.hospital.FlowInfo
import net.sylarel.nodeapi.flow.hospital.FlowState
import net.sylarel.nodeapi.flow.hospital.FlowStatusQuery
import net.sylarel.nodeapi.flow.hospital.FlowStatusQueryV2

/**
 * Represents an interface defining various RPC operations related to node flow status.
 * This interface includes methods that allow users to retrieve flow statuses, check matching flows,
 * and obtain flow counts. Each method is associated with a permission group defined by
 * the `READ_ONLY` identifier, ensuring that access to these operations is appropriately managed.
 */
interface NodeFlowStatusRpcOps : RPCOps {
    /**
     * Every method here is tagged READ_ONLY; a new method joins that group only if it gets the
     * same annotation.
     */
    @RpcPermissionGroup(groupNames = [READ_ONLY])
    fun getFlowCounts(): Map<FlowState, Long>

    /**
     * The result is nullable, so callers must handle a null FlowInfo.
     */
    @RpcPermissionGroup(groupNames = [READ_ONLY])
    fun getFlowStatus(flowId: String): FlowInfo?

    @RpcPermissionGroup(groupNames = [READ_ONLY])
    fun getFlowsMatching(query: FlowStatusQuery): List<String>

    /**
     * The V2 query sits beside the original, so callers of getFlowsMatching keep working.
     */
    @RpcPermissionGroup(groupNames = [READ_ONLY])
    fun getFlowsMatchingV2(query: FlowStatusQueryV2): List<String>
}

/*
 * Serves a node health-check RPC that returns runtime information as a string from
 * RuntimeInfoCollector. It needs no node services, so it does not override update.
 */
package net.sylarel.extensions.node.rpc

import com.r3.corda.utils.healthcheck.RuntimeInfoCollector
import net.sylarel.client.rpc.proxy.NodeHealthCheckRpcOps
import net.sylarel.ext.api.NodeRpcOps
import net.sylarel.nodeapi.internal.lifecycle.NodeInitialContext

/**
 * Implementation of [NodeHealthCheckRpcOps]
 */
class NodeHealthCheckRpcOpsImpl : NodeHealthCheckRpcOps, NodeRpcOps<NodeHealthCheckRpcOps> {
    override val protocolVersion: Int = 10

    override val priority: Int = 1100

    override fun getVersion(nodeServicesContext: NodeInitialContext) = 1

    override val targetInterface: Class<NodeHealthCheckRpcOps> = NodeHealthCheckRpcOps::class.java

    /**
     * Collects afresh on every call; nothing is cached here.
     */
    override fun runtimeInfo(): String {
        return RuntimeInfoCollector.collect()
    }

}

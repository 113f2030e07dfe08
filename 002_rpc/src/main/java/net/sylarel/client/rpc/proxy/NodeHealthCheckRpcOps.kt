package net.sylarel.client.rpc.proxy

import net.sylarel.client.rpc.internal.security.READ_ONLY
import net.sylarel.client.rpc.internal.security.RpcPermissionGroup
import net.sylarel.core.messaging.RPCOps

/**
 * Represents the interface that defines the available RPC operations for node health checks.
 * Extends the [RPCOps] interface to include health check-specific functionalities.
 */
interface NodeHealthCheckRpcOps : RPCOps {
    /**
     * Tagged READ_ONLY; without this annotation runtimeInfo leaves that permission group.
     */
    @RpcPermissionGroup(groupNames = [READ_ONLY])
    fun runtimeInfo(): String
}

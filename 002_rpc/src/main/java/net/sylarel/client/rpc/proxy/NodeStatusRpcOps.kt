package net.sylarel.client.rpc.proxy

import net.sylarel.client.rpc.internal.security.READ_ONLY
import net.sylarel.client.rpc.internal.security.RpcPermissionGroup
import net.sylarel.core.messaging.RPCOps
import net.sylarel.nodeapi.node.status.DriverMetadata

/**
 * Interface defining operations for retrieving the status of a Corda node.
 * Extends the functionality of the [RPCOps] interface to provide methods
 * for querying node configuration, logs, and installed drivers.
 */
interface NodeStatusRpcOps : RPCOps {
    /**
     * The node configuration comes back as one HOCON string to any READ_ONLY caller.
     */
    @RpcPermissionGroup(groupNames = [READ_ONLY])
    fun getConfigAsHOCONString(): String

    @RpcPermissionGroup(groupNames = [READ_ONLY])
    fun getLogConfigAsXMLString(): String

    @RpcPermissionGroup(groupNames = [READ_ONLY])
    fun getInstalledDrivers(): List<DriverMetadata>

    /**
     * numberOfElements sets how many log lines come back; the interface puts no bound on it.
     */
    @RpcPermissionGroup(groupNames = [READ_ONLY])
    fun getLogSnapshot(numberOfElements: Int): List<String>
}

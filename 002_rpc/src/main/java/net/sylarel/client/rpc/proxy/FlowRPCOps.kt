/*
 * Declares RPC calls that pause, retry and dump checkpoints for flows, extending
 * FlowManagerRPCOps; none of them carries an RpcPermissionGroup annotation.
 */
package net.sylarel.client.rpc.proxy

import net.sylarel.core.flows.StateMachineRunId
import net.sylarel.core.internal.messaging.FlowManagerRPCOps

/**
 * Extends FlowManagerRPCOps by adding flow pause functionality
 */
interface FlowRPCOps : FlowManagerRPCOps {

    fun pauseFlow(id: StateMachineRunId): Boolean
    fun pauseAllFlows(): Boolean
    fun pauseAllHospitalizedFlows(): Boolean

    /**
     * Retry calls mirror the pause calls: by run id, all paused flows, or only paused hospitalized
     * flows.
     */
    fun retryFlow(id: StateMachineRunId): Boolean
    fun retryAllPausedFlows(): Boolean
    fun retryAllPausedHospitalizedFlows(): Boolean

    fun dumpCheckpoints()
}

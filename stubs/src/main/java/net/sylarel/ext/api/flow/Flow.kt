// Stands in for the platform's flow extension API.
package net.sylarel.ext.api.flow

import net.sylarel.core.CordaException
import net.sylarel.core.flows.StateMachineRunId
import net.sylarel.nodeapi.flow.hospital.FlowInfo
import net.sylarel.nodeapi.flow.hospital.FlowState
import net.sylarel.nodeapi.flow.hospital.FlowStatusQuery
import net.sylarel.nodeapi.flow.hospital.FlowStatusQueryV2

class StateMachineStoppedException(message: String) : CordaException(message)

interface FlowStatusQueryProvider {
    fun getFlowCounts(): Map<FlowState, Long>
    fun getFlowStatus(flowId: String): FlowInfo?
    fun getFlowsMatching(query: FlowStatusQuery): List<StateMachineRunId>
    fun getFlowsMatchingV2(query: FlowStatusQueryV2): List<StateMachineRunId>
}

interface CheckpointDumper {
    fun dumpCheckpoints()
    fun debugCheckpoints()
}

/** Operations on the node's flows; each pause or retry says whether it changed anything. */
interface StateMachineOperations {
    val flowStatusQueryProvider: FlowStatusQueryProvider
    val checkpointDumper: CheckpointDumper
    fun pauseFlow(id: StateMachineRunId): Boolean
    fun pauseAllFlows(): Boolean
    fun pauseAllHospitalizedFlows(): Boolean
    fun retryFlow(id: StateMachineRunId): Boolean
    fun retryAllPausedFlows(): Boolean
    fun retryAllPausedHospitalizedFlows(): Boolean
}

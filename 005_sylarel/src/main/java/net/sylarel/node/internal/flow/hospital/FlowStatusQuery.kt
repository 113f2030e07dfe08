/*
 * Gathers flow status query criteria into one internal shape that either of two API query types
 * can produce. Every property is optional and defaults to null. Each secondary constructor maps
 * its query's fields onto the primary constructor.
 */
package net.sylarel.node.internal.flow.hospital

import net.sylarel.core.identity.CordaX500Name
import net.sylarel.nodeapi.flow.hospital.FlowState
import net.sylarel.nodeapi.flow.hospital.FlowStatusQueryV2
import net.sylarel.nodeapi.flow.hospital.FlowTimeWindow
import net.sylarel.nodeapi.flow.hospital.InvocationSource
import net.sylarel.nodeapi.flow.hospital.SuspensionSource
import java.time.Duration

/**
 * The state filter is a list, so one internal query can hold a single state from the older API or
 * several from FlowStatusQueryV2.
 */
data class FlowStatusQuery(val flowClass: String? = null,
                           val flowStates: List<FlowState>? = null,
                           val progressStep: String? = null,
                           val cordapp: String? = null,
                           val compatibleWithCurrentCordaRuntime: Boolean? = null,
                           val suspensionDuration: Duration? = null,
                           val flowStart: FlowTimeWindow? = null,
                           val invocationSources: List<InvocationSource>? = null,
                           val startedBy: String? = null,
                           val suspensionSources: List<SuspensionSource>? = null,
                           val counterParties: List<CordaX500Name>? = null
) {
    /**
     * The older query carries one optional flowState, which is wrapped into a one-element list:
     * state X becomes flowStates = [X], and null stays null. Its type lacks invocation sources,
     * starter, suspension sources and counterparties, so those stay null.
     */
    constructor(query: net.sylarel.nodeapi.flow.hospital.FlowStatusQuery) : this(
            flowClass = query.flowClass,
            flowStates = query.flowState?.let(::listOf),
            progressStep = query.progressStep,
            cordapp = query.cordapp,
            compatibleWithCurrentCordaRuntime = query.compatibleWithCurrentCordaRuntime,
            suspensionDuration = query.suspensionDuration,
            flowStart = query.flowStart)

    /**
     * Each of the eleven properties is taken directly from the V2 query.
     */
    constructor(query: FlowStatusQueryV2) : this(
            flowClass = query.flowClass,
            flowStates = query.flowStates,
            progressStep = query.progressStep,
            cordapp = query.cordapp,
            compatibleWithCurrentCordaRuntime = query.compatibleWithCurrentCordaRuntime,
            suspensionDuration = query.suspensionDuration,
            flowStart = query.flowStart,
            invocationSources = query.invocationSources,
            startedBy = query.startedBy,
            suspensionSources = query.suspensionSources,
            counterParties = query.counterParties)
}

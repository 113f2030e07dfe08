// Stands in for the platform's node-api flow status types: the queries RPC clients send and the flow info they get back.
package net.sylarel.nodeapi.flow.hospital

import net.sylarel.core.identity.CordaX500Name
import net.sylarel.core.serialization.CordaSerializable
import net.sylarel.core.utilities.ProgressTracker
import java.time.Duration
import java.time.Instant
import java.util.UUID

@CordaSerializable
enum class FlowState { RUNNABLE, FAILED, COMPLETED, HOSPITALIZED, KILLED, PAUSED }

@CordaSerializable
enum class InvocationSource { RPC, SERVICE, SCHEDULED, INITIATED }

@CordaSerializable
enum class SuspensionSource { SEND, RECEIVE, SLEEP, WAIT_FOR_LEDGER_COMMIT, EXTERNAL_OPERATION, UNKNOWN }

/** Flows started from [fromTime] (inclusive) until [untilTime] (exclusive); null leaves that side open. */
@CordaSerializable
data class FlowTimeWindow(val fromTime: Instant? = null, val untilTime: Instant? = null)

@CordaSerializable
data class FlowStatusQuery(
    val flowClass: String? = null,
    val flowState: FlowState? = null,
    val progressStep: String? = null,
    val cordapp: String? = null,
    val compatibleWithCurrentCordaRuntime: Boolean? = null,
    val suspensionDuration: Duration? = null,
    val flowStart: FlowTimeWindow? = null
)

@CordaSerializable
data class FlowStatusQueryV2(
    val flowClass: String? = null,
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
)

@CordaSerializable
data class FlowCordappContext(val cordappName: String, val platformVersion: Int)

@CordaSerializable
data class FlowInvocationContext(val source: InvocationSource, val startedBy: String?, val userSuppliedIdentifier: String?)

@CordaSerializable
data class SuspensionMetadata(
    val suspensionSource: SuspensionSource,
    val waitingForParties: List<CordaX500Name>,
    val externalOperationName: String?,
    val suspendedTimestamp: Instant
)

@CordaSerializable
data class FlowInfo(
    val flowId: UUID,
    val flowName: String,
    val flowState: FlowState,
    val cordappContext: FlowCordappContext,
    val compatible: Boolean,
    val progressStep: ProgressTracker.Step?,
    val invocationContext: FlowInvocationContext,
    val suspensionMetadata: SuspensionMetadata?,
    val startTime: Instant,
    val updateTime: Instant
)

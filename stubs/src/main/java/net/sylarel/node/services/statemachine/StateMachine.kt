// Stands in for the platform's state machine: the waiting-flow reads and the pause/retry/dump
// operations, over the checkpoint table of the node's database. It runs no flows.
package net.sylarel.node.services.statemachine

import net.sylarel.core.flows.StateMachineRunId
import net.sylarel.core.identity.CordaX500Name
import net.sylarel.ext.api.flow.CheckpointDumper
import net.sylarel.ext.api.flow.FlowStatusQueryProvider
import net.sylarel.ext.api.flow.StateMachineOperations
import net.sylarel.node.services.persistence.DBCheckpointStorage.DBFlowCheckpoint
import net.sylarel.nodeapi.internal.persistence.CordaPersistence
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap

class Checkpoint {
    enum class FlowStatus { RUNNABLE, FAILED, COMPLETED, HOSPITALIZED, KILLED, PAUSED }
}

enum class WaitingSource { SEND, RECEIVE, SLEEP, WAIT_FOR_LEDGER_COMMIT, EXTERNAL_OPERATION, UNKNOWN }

/** A suspended flow: what it waits on and since when. */
data class WaitingFlowInfo(val id: StateMachineRunId, val source: WaitingSource, val waitingForParties: List<CordaX500Name>,
                           val externalOperationImplName: String?, val suspendedTimestamp: Instant)

/** Criteria over the waiting flows; an empty list or a null matches any. */
data class WaitingFlowQuery(val flowIds: MutableList<StateMachineRunId> = mutableListOf(),
                            val waitingSources: MutableList<WaitingSource> = mutableListOf(),
                            val waitingForParties: MutableList<CordaX500Name> = mutableListOf(),
                            val suspendedBefore: Instant? = null)

interface FlowReadOperations {
    fun queryWaitingFlows(query: WaitingFlowQuery): List<WaitingFlowInfo>
}

class NodeStateMachine(private val database: CordaPersistence, private val logsDirectory: Path) : FlowReadOperations, StateMachineOperations {
    private val waitingFlows = ConcurrentHashMap<StateMachineRunId, WaitingFlowInfo>()
    private val pausedFromHospital = ConcurrentHashMap.newKeySet<String>()

    override lateinit var flowStatusQueryProvider: FlowStatusQueryProvider

    /** Records that a flow is suspended. */
    fun flowSuspended(info: WaitingFlowInfo) {
        waitingFlows[info.id] = info
    }

    override fun queryWaitingFlows(query: WaitingFlowQuery): List<WaitingFlowInfo> = waitingFlows.values.filter { flow ->
        (query.flowIds.isEmpty() || flow.id in query.flowIds) &&
                (query.waitingSources.isEmpty() || flow.source in query.waitingSources) &&
                (query.waitingForParties.isEmpty() || flow.waitingForParties.any { it in query.waitingForParties }) &&
                (query.suspendedBefore == null || flow.suspendedTimestamp < query.suspendedBefore)
    }

    override fun pauseFlow(id: StateMachineRunId) = changeStatus(listOf(Checkpoint.FlowStatus.RUNNABLE, Checkpoint.FlowStatus.HOSPITALIZED), id)
    override fun pauseAllFlows() = changeStatus(listOf(Checkpoint.FlowStatus.RUNNABLE, Checkpoint.FlowStatus.HOSPITALIZED))
    override fun pauseAllHospitalizedFlows() = changeStatus(listOf(Checkpoint.FlowStatus.HOSPITALIZED))
    override fun retryFlow(id: StateMachineRunId) = changeStatus(listOf(Checkpoint.FlowStatus.PAUSED), id)
    override fun retryAllPausedFlows() = changeStatus(listOf(Checkpoint.FlowStatus.PAUSED))
    override fun retryAllPausedHospitalizedFlows() = changeStatus(listOf(Checkpoint.FlowStatus.PAUSED), hospitalizedOnly = true)

    /** Pauses the checkpoints in [from], or retries the paused ones when [from] is PAUSED; true if any changed. */
    private fun changeStatus(from: List<Checkpoint.FlowStatus>, id: StateMachineRunId? = null, hospitalizedOnly: Boolean = false): Boolean =
        database.transaction {
            val retry = from == listOf(Checkpoint.FlowStatus.PAUSED)
            entityManager.createQuery("SELECT c FROM ${DBFlowCheckpoint::class.java.name} c WHERE c.status IN :statuses", DBFlowCheckpoint::class.java)
                .setParameter("statuses", from)
                .resultList
                .filter { (id == null || it.flowId == id.uuid.toString()) && (!hospitalizedOnly || it.flowId in pausedFromHospital) }
                .onEach {
                    if (retry) {
                        it.status = if (pausedFromHospital.remove(it.flowId)) Checkpoint.FlowStatus.HOSPITALIZED else Checkpoint.FlowStatus.RUNNABLE
                    } else {
                        if (it.status == Checkpoint.FlowStatus.HOSPITALIZED) pausedFromHospital += it.flowId
                        it.status = Checkpoint.FlowStatus.PAUSED
                    }
                    it.checkpointInstant = Instant.now()
                }
                .isNotEmpty()
        }

    /**
     * Each dump here writes plain text, one line per checkpoint, to a .txt file in the logs
     * directory named with epoch milliseconds, whereas the platform's dumper writes a zip archive
     * of per-checkpoint JSON.
     */
    override val checkpointDumper = object : CheckpointDumper {
        override fun dumpCheckpoints() = write("checkpoints_dump") { "${it.flowId} ${it.status} ${it.flowMetadata.flowName}" }
        override fun debugCheckpoints() = write("checkpoints_debug") {
            "${it.flowId} ${it.status} ${it.flowMetadata.flowName} step=${it.progressStep} started=${it.flowMetadata.startInstant} " +
                    "by=${it.flowMetadata.startedBy} updated=${it.checkpointInstant} waiting=${waitingFlows[StateMachineRunId(java.util.UUID.fromString(it.flowId))]}"
        }
    }

    private fun write(name: String, line: (DBFlowCheckpoint) -> String) {
        val lines = database.transaction {
            entityManager.createQuery("SELECT c FROM ${DBFlowCheckpoint::class.java.name} c", DBFlowCheckpoint::class.java).resultList.map(line)
        }
        Files.createDirectories(logsDirectory)
        Files.write(logsDirectory.resolve("${name}-${System.currentTimeMillis()}.txt"), lines)
    }
}

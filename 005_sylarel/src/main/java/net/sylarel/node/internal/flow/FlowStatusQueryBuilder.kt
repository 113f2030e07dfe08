/*
 * Splits a flow status query into database criteria and in-memory criteria. Database criteria
 * become a JPQL query over the checkpoint entity that returns flow ids. Suspension criteria become
 * a WaitingFlowQuery. Each builder returns null when the query has none of its criteria. The
 * extension functions map between enums by constant name, so each pair must share names, or
 * valueOf throws IllegalArgumentException.
 */
package net.sylarel.node.internal.flow

import java.time.Clock
import javax.persistence.EntityManager
import javax.persistence.TypedQuery

import net.sylarel.node.internal.flow.hospital.FlowStatusQuery
import net.sylarel.node.services.persistence.DBCheckpointStorage
import net.sylarel.node.services.statemachine.Checkpoint
import net.sylarel.node.services.statemachine.WaitingFlowQuery
import net.sylarel.node.services.statemachine.WaitingSource
import net.sylarel.nodeapi.flow.hospital.FlowState
import net.sylarel.nodeapi.flow.hospital.InvocationSource
import net.sylarel.nodeapi.flow.hospital.SuspensionSource

/**
 * Splits a [FlowStatusQuery] into its database part (a query over the checkpoint table) and its
 * in-memory part (a query over the waiting flows).
 */
class FlowStatusQueryBuilder(private val clock: Clock) {

    /**
     * The entity name with alias c is spliced into every query here.
     */
    private val checkpoints = "${DBCheckpointStorage.DBFlowCheckpoint::class.java.name} c"

    /**
     * Returns one entry per status present; statuses with no checkpoints are missing from the map,
     * not zero.
     */
    fun getFlowCounts(entityManager: EntityManager): Map<Checkpoint.FlowStatus, Long> =
        entityManager.createQuery("SELECT c.status, COUNT(c) FROM $checkpoints GROUP BY c.status", Array<Any>::class.java)
            .resultList.associate { it[0] as Checkpoint.FlowStatus to it[1] as Long }

    fun buildAllFlowsDatabaseQuery(entityManager: EntityManager): TypedQuery<String> =
        entityManager.createQuery("SELECT c.flowId FROM $checkpoints", String::class.java)

    /** Null when the query has no database criterion. */
    fun buildDatabaseQuery(entityManager: EntityManager, query: FlowStatusQuery): TypedQuery<String>? {
        // Each condition is paired with its value. The parameter is bound under the name after the
        // colon.
        val criteria = mutableListOf<Pair<String, Any>>()
        query.flowClass?.let { criteria += "c.flowMetadata.flowName = :flowClass" to it }
        // An empty list is treated like null and adds no condition.
        query.flowStates?.takeIf { it.isNotEmpty() }?.let { states -> criteria += "c.status IN :statuses" to states.map { it.toCheckpointStatus() } }
        query.progressStep?.let { criteria += "c.progressStep = :progressStep" to it }
        query.cordapp?.let { criteria += "c.flowMetadata.launchingCordapp = :cordapp" to it }
        query.compatibleWithCurrentCordaRuntime?.let { criteria += "c.compatible = :compatible" to it }
        // The start bound is inclusive and the end bound exclusive: from 10:00 until 11:00 matches
        // 10:00 but not 11:00.
        query.flowStart?.fromTime?.let { criteria += "c.flowMetadata.startInstant >= :fromTime" to it }
        query.flowStart?.untilTime?.let { criteria += "c.flowMetadata.startInstant < :untilTime" to it }
        query.invocationSources?.takeIf { it.isNotEmpty() }?.let { sources ->
            criteria += "c.flowMetadata.startType IN :startTypes" to sources.map { it.toStartReason() }
        }
        query.startedBy?.let { criteria += "c.flowMetadata.startedBy = :startedBy" to it }
        // Returning null lets the caller tell "no database filter" from "no matching flows".
        if (criteria.isEmpty()) return null
        val where = criteria.joinToString(" AND ") { it.first }
        return entityManager.createQuery("SELECT c.flowId FROM $checkpoints WHERE $where", String::class.java).apply {
            criteria.forEach { (condition, value) -> setParameter(condition.substringAfter(":"), value) }
        }
    }

    /** Null when the query has no in-memory criterion; the suspension duration counts back from the clock's now. */
    fun buildInMemoryQuery(query: FlowStatusQuery): WaitingFlowQuery? {
        // Returns null only when the duration is null and both lists are null or empty.
        if (query.suspensionDuration == null && query.suspensionSources.isNullOrEmpty() && query.counterParties.isNullOrEmpty()) return null
        return WaitingFlowQuery(
            waitingSources = query.suspensionSources.orEmpty().map { it.toWaitingSource() }.toMutableList(),
            waitingForParties = query.counterParties.orEmpty().toMutableList(),
            suspendedBefore = query.suspensionDuration?.let { clock.instant().minus(it) }
        )
    }
}

/**
 * Converts by constant name, so both enums must share names.
 */
fun Checkpoint.FlowStatus.toFlowState(): FlowState = FlowState.valueOf(name)

fun FlowState.toCheckpointStatus(): Checkpoint.FlowStatus = Checkpoint.FlowStatus.valueOf(name)

fun DBCheckpointStorage.StartReason.toInvocationSource(): InvocationSource = InvocationSource.valueOf(name)

fun InvocationSource.toStartReason(): DBCheckpointStorage.StartReason = DBCheckpointStorage.StartReason.valueOf(name)

fun WaitingSource.toSuspensionSource(): SuspensionSource = SuspensionSource.valueOf(name)

fun SuspensionSource.toWaitingSource(): WaitingSource = WaitingSource.valueOf(name)

/*
 * Answers flow status questions by combining checkpoint rows read through JPA with the waiting
 * (suspended) flows reported by the flow read operations. Public queries of either version are
 * converted to the internal query type. runQuery then runs a database query first and narrows its
 * result with an in-memory waiting-flow query when one can be built. Single-flow lookups read one
 * checkpoint entity by id and attach suspension metadata taken from the waiting flows. Counts are
 * grouped by checkpoint status and re-keyed to public flow states.
 */
package net.sylarel.node.internal.flow

import java.time.Clock
import java.util.UUID

import javax.persistence.TypedQuery

import net.sylarel.core.flows.StateMachineRunId
import net.sylarel.core.node.ServiceHub
import net.sylarel.core.utilities.ProgressTracker
import net.sylarel.ext.api.flow.FlowStatusQueryProvider
import net.sylarel.node.services.persistence.DBCheckpointStorage
import net.sylarel.node.services.statemachine.FlowReadOperations
import net.sylarel.node.services.statemachine.WaitingFlowQuery
import net.sylarel.nodeapi.flow.hospital.FlowCordappContext
import net.sylarel.nodeapi.flow.hospital.FlowInfo
import net.sylarel.nodeapi.flow.hospital.FlowInvocationContext
import net.sylarel.nodeapi.flow.hospital.FlowState
import net.sylarel.nodeapi.flow.hospital.FlowStatusQuery
import net.sylarel.nodeapi.flow.hospital.FlowStatusQueryV2
import net.sylarel.nodeapi.flow.hospital.SuspensionMetadata

/** Simple core implementation of [FlowStatusQueryProvider]. */
class FlowStatusQueryProviderImpl(
    private val services: ServiceHub,
    private val flowOperator: FlowReadOperations,
    nowProvider: Clock = Clock.systemUTC()
) : FlowStatusQueryProvider {

    /**
     * The clock given to the constructor is passed only to this builder; the class itself never
     * reads the time.
     */
    private val queryBuilder = FlowStatusQueryBuilder(nowProvider)
    override fun getFlowCounts(): Map<FlowState, Long> {
        return services.withEntityManager {
            // Each checkpoint status key from the builder is converted to the public FlowState,
            // and its count is kept.
            queryBuilder.getFlowCounts(this).mapKeys { (status, _) -> status.toFlowState() }
        }
    }

    /** Get all flows that match the given [query].
     * @param query an arbitrary bag of properties to find flows: set any number of fields or leave it empty to find everything
     * @return the ids for all matching flows
     * */
    override fun getFlowsMatching(query: FlowStatusQuery): List<StateMachineRunId> =
        getFlowsMatching(net.sylarel.node.internal.flow.hospital.FlowStatusQuery(query))

    /**
     * The V2 query goes through the same private path, so it gets the same suspension handling as
     * the first version.
     */
    override fun getFlowsMatchingV2(query: FlowStatusQueryV2): List<StateMachineRunId> =
        getFlowsMatching(net.sylarel.node.internal.flow.hospital.FlowStatusQuery(query))

    /* If the query involves a suspension period, we ignore any flow state filter other than "runnable", since suspension
    * is just an overlay to the flow "run" state. */
    private fun getFlowsMatching(query: net.sylarel.node.internal.flow.hospital.FlowStatusQuery): List<StateMachineRunId> {
        // Without a suspension duration, the flow state filter is passed through unchanged.
        if (query.suspensionDuration == null) {
            return runQuery(query)
        }
        val states = query.flowStates
        // For example, [FAILED] gives an empty result, [RUNNABLE, FAILED] is narrowed to
        // [RUNNABLE], and a null or empty list also becomes [RUNNABLE].
        return if (!states.isNullOrEmpty() && !states.contains(FlowState.RUNNABLE)) {
            emptyList()
        } else {
            val updatedQuery = query.copy(flowStates = listOf(FlowState.RUNNABLE))
            runQuery(updatedQuery)
        }
    }

    /**
     * Run a query against the database and, where needed, against the in-memory waiting flows.
     */
    fun runQuery(query: FlowStatusQuery): List<StateMachineRunId> = runQuery(net.sylarel.node.internal.flow.hospital.FlowStatusQuery(query))
    /**
     * These public overloads skip the suspension narrowing in getFlowsMatching and pass the
     * converted query straight through.
     */
    fun runQuery(query: FlowStatusQueryV2): List<StateMachineRunId> = runQuery(net.sylarel.node.internal.flow.hospital.FlowStatusQuery(query))

    private fun runQuery(query: net.sylarel.node.internal.flow.hospital.FlowStatusQuery): List<StateMachineRunId> {
        // If no database query can be built, the in-memory query is used alone; if neither can be
        // built, every database flow is returned.
        val dbFlows = getDatabaseFlowsMatching(query)
            ?: return (queryBuilder.buildInMemoryQuery(query)?.toStateMachineRunIds() ?: getAllDatabaseFlows())
        // An empty database result can only intersect to nothing, so the waiting-flow lookup is
        // skipped.
        if (dbFlows.isEmpty()) {
            //Avoid further searches
            return dbFlows
        }
        val remainingQuery = queryBuilder.buildInMemoryQuery(query)
        // The database ids are added to the waiting-flow query's id list, so only those flows are
        // searched in memory. For example, if the database gives A, B and C and only B is waiting
        // with matching properties, the result is [B].
        val inMemoryFlows = remainingQuery?.apply {
            flowIds.addAll(dbFlows)
        }?.toStateMachineRunIds()
        // When the query has no in-memory part, the database ids are the final answer.
        return inMemoryFlows ?: dbFlows
    }

    override fun getFlowStatus(flowId: String): FlowInfo? {
        return services.withEntityManager {
            // The lookup is by primary key, so an unknown id gives a null checkpoint and the
            // method returns null.
            val checkpoint = find(DBCheckpointStorage.DBFlowCheckpoint::class.java, flowId)
            return@withEntityManager checkpoint?.let {
                // UUID.fromString throws if the stored flow id is not in UUID form.
                val flowUniqueId = StateMachineRunId(uuid = UUID.fromString(checkpoint.flowId))
                FlowInfo(
                    flowId = flowUniqueId.uuid,
                    flowName = checkpoint.flowMetadata.flowName,
                    flowState = checkpoint.status.toFlowState(),
                    cordappContext = FlowCordappContext(
                        checkpoint.flowMetadata.launchingCordapp,
                        checkpoint.flowMetadata.platformVersion
                    ),
                    compatible = checkpoint.compatible,
                    progressStep = checkpoint.progressStep?.let { ProgressTracker.Step(it) },
                    invocationContext = FlowInvocationContext(
                        source = checkpoint.flowMetadata.startType.toInvocationSource(),
                        startedBy = checkpoint.flowMetadata.startedBy,
                        userSuppliedIdentifier = checkpoint.flowMetadata.userSuppliedIdentifier
                    ),
                    suspensionMetadata = getSuspensionMetadata(flowUniqueId),
                    startTime = checkpoint.flowMetadata.startInstant,
                    updateTime = checkpoint.checkpointInstant
                )
            }
        }
    }

    /**
     * Returns the ids of the flows matching the database part of [query], or null if no database query
     * could be built from it.
     */
    private fun getDatabaseFlowsMatching(query: net.sylarel.node.internal.flow.hospital.FlowStatusQuery) = services.withEntityManager {
        queryBuilder.buildDatabaseQuery(this, query)?.toStateMachineRunIds()

    }

    private fun getAllDatabaseFlows() = services.withEntityManager {
        queryBuilder.buildAllFlowsDatabaseQuery(this).toStateMachineRunIds()
    }

    private fun getSuspensionMetadata(flowId: StateMachineRunId): SuspensionMetadata? {
        // The query names only this flow, so at most its own waiting entry is expected; a flow
        // that is not suspended gives null metadata.
        val waitingFlows = flowOperator.queryWaitingFlows(WaitingFlowQuery(mutableListOf(flowId)))
        return waitingFlows.firstOrNull()?.let { waitingInfo ->
            SuspensionMetadata(
                suspensionSource = waitingInfo.source.toSuspensionSource(),
                waitingForParties = waitingInfo.waitingForParties,
                externalOperationName = waitingInfo.externalOperationImplName,
                suspendedTimestamp = waitingInfo.suspendedTimestamp
            )
        }
    }

    /**
     * Reading resultList runs the query, and each returned string is parsed as a UUID.
     */
    private fun TypedQuery<String>.toStateMachineRunIds(): List<StateMachineRunId> {
        return this.resultList.map { StateMachineRunId(uuid = UUID.fromString(it)) }
    }

    private fun WaitingFlowQuery.toStateMachineRunIds(): List<StateMachineRunId> {
        // The result keeps only the ids of the waiting flows that matched, not their suspension
        // details.
        return flowOperator.queryWaitingFlows(this).map { it.id }
    }
}

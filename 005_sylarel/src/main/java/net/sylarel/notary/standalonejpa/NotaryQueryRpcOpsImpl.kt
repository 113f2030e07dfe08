/*
 * Answers notary audit queries over RPC by reading the spend attempts recorded for one state. The
 * database handle is set only when update receives AfterNodeStart, so that event must arrive
 * before any query. A query filters in JPQL by state, and optionally by outcome and time range. It
 * orders the rows newest first, then pages in memory by skipping past the last transaction id the
 * caller has already seen.
 */
package net.sylarel.notary.standalonejpa

import java.time.Instant
import net.sylarel.client.rpc.proxy.notary.NotaryQueryRpcOps
import net.sylarel.core.contracts.StateRef
import net.sylarel.core.utilities.Try
import net.sylarel.ext.api.ExtendedNodeServicesContext
import net.sylarel.ext.api.NodeRpcOps
import net.sylarel.nodeapi.internal.lifecycle.NodeInitialContext
import net.sylarel.nodeapi.internal.lifecycle.NodeLifecycleEvent
import net.sylarel.nodeapi.internal.persistence.CordaPersistence
import net.sylarel.nodeapi.notary.SpentStateQuery

/**
 * Implementation of [NotaryQueryRpcOps] over the notary's table of spend attempts.
 */
class NotaryQueryRpcOpsImpl : NotaryQueryRpcOps, NodeRpcOps<NotaryQueryRpcOps> {

    override val protocolVersion: Int = 10

    override val priority: Int = 1100

    override fun getVersion(nodeServicesContext: NodeInitialContext) = 1

    override val targetInterface: Class<NotaryQueryRpcOps> = NotaryQueryRpcOps::class.java

    /**
     * Assigned only in update on AfterNodeStart; a query made before that finds the lateinit
     * property uninitialised and throws.
     */
    private lateinit var database: CordaPersistence

    /** Newest first; after [lastTxId] when given; at most [maxResults], saying whether more remain. */
    override fun spentStateAuditQuery(stateRef: StateRef, maxResults: Int, successOnly: Boolean, startTime: Instant?, endTime: Instant?,
                                      lastTxId: String?): SpentStateQuery.Result {
        // Each pair is a JPQL condition and its bound value, and listOfNotNull drops the filters
        // not asked for, so only the state ref condition is always present. The parameter name
        // bound below is the text after the colon, for example "startTime" from
        // "a.requestTimestamp >= :startTime".
        val criteria = listOfNotNull(
            "a.stateRef = :stateRef" to stateRef.encodeStateRef(),
            if (successOnly) "a.success = :success" to true else null,
            startTime?.let { "a.requestTimestamp >= :startTime" to it },
            endTime?.let { "a.requestTimestamp <= :endTime" to it }
        )
        val attempts = database.transaction {
            // Ordering on id after the timestamp gives rows with equal timestamps a fixed order,
            // which the lastTxId paging depends on to resume at the same place.
            entityManager.createQuery("SELECT a FROM ${SpendAttempt::class.java.name} a WHERE ${criteria.joinToString(" AND ") { it.first }} " +
                    "ORDER BY a.requestTimestamp DESC, a.id DESC", SpendAttempt::class.java)
                .apply { criteria.forEach { (condition, value) -> setParameter(condition.substringAfter(":"), value) } }
                .resultList
        }
        // With rows tx4, tx3, tx2, tx1 and lastTxId tx3, dropWhile removes tx4 and drop(1) removes
        // tx3, leaving tx2 and tx1. A lastTxId that matches no row leaves an empty list.
        val remaining = if (lastTxId == null) attempts else attempts.dropWhile { it.consumingTxId != lastTxId }.drop(1)
        // moreResults is true only when more than maxResults rows remain: four remaining with
        // maxResults 2 gives true, and two remaining gives false.
        return SpentStateQuery.Result(remaining.take(maxResults).map {
            SpentStateQuery.SpendEvent(stateRef, it.consumingTxId, it.requestingParty, it.requestTimestamp, it.success)
        }, remaining.size > maxResults)
    }

    override fun update(nodeLifecycleEvent: NodeLifecycleEvent) = when (nodeLifecycleEvent) {
        is NodeLifecycleEvent.AfterNodeStart<*> -> {
            Try.on {
                database = (nodeLifecycleEvent.nodeServicesContext as ExtendedNodeServicesContext).database
                "${NotaryQueryRpcOpsImpl::class.java} successfully processed $nodeLifecycleEvent"
            }
        }
        else -> super.update(nodeLifecycleEvent)
    }
}

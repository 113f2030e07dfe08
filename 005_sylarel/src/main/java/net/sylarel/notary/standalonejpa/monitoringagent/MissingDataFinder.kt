package net.sylarel.notary.standalonejpa.monitoringagent

import javax.persistence.EntityManager
import javax.persistence.EntityManagerFactory

import net.sylarel.notary.standalonejpa.CommittedState
import net.sylarel.notary.standalonejpa.CommittedTransaction

/**
 * Reports which transactions have input state refs or ids absent from the DB. readBatchSize must
 * be positive, or chunked throws IllegalArgumentException.
 */
class MissingDataFinder(private val entityManagerFactory: EntityManagerFactory,
                        private val readBatchSize: Int) {

    fun getMissingEntries(transactionsToCheck: List<TransactionData>): List<MissingData> {
        val (missingStateRefs, missingTransactionIds) = getMissingData(transactionsToCheck)

        // attach missing stateRefs and transactionId to each broken transaction info
        return transactionsToCheck.mapNotNull { committedData ->
            val transactionIdMissing = committedData.transactionId in missingTransactionIds
            // A state ref missing for two transactions is reported under both, because each keeps
            // every missing ref it lists.
            val stateRefsMissing = missingStateRefs.filter { it in committedData.inputStateRefs }

            // Transactions with nothing missing are dropped, so an empty result means everything
            // was found.
            if(stateRefsMissing.isEmpty() && !transactionIdMissing) {
                null
            } else {
                MissingData(committedData.transactionId, transactionIdMissing, stateRefsMissing)
            }
        }
    }

    /**
     * Checks which input stateRefs and transactionIds of the given transactions are missing in DB.
     * @return pair of missing stateRefs and missing transactionIds
     */
    private fun getMissingData(transactionsToCheck: List<TransactionData>): Pair<Set<String>, Set<String>> {
        // Both lookups share one entity manager, which is closed even when a query throws.
        val entityManager: EntityManager = entityManagerFactory.createEntityManager()

        try {
            // flatten transactions data to single lists of transactionIds and stateRefs
            val stateRefs = transactionsToCheck.flatMap { it.inputStateRefs }.toSet()
            val transactionIds = transactionsToCheck.map { it.transactionId }.toSet()

            // check which input states are missing in DB
            val missingStateRefs = getMissingStateRefs(stateRefs, entityManager)

            // check which transactionIds are missing in DB
            val missingTransactionIds = getMissingTransactionIds(transactionIds, entityManager)

            return Pair(missingStateRefs, missingTransactionIds)
        } finally {
            entityManager.close()
        }
    }


    private fun getMissingStateRefs(stateRefsToCheck: Set<String>, entityManager: EntityManager): Set<String> {
        // read committed states from DB
        val committedStates = ArrayList<CommittedState>()
        // Chunking bounds the IN list of each query; 2500 refs with a batch size of 1000 take
        // three queries. An empty set runs none.
        stateRefsToCheck.chunked(readBatchSize).forEach { stateRefsBatch ->
            committedStates.addAll(findCommittedStates(entityManager, stateRefsBatch))
        }

        // subtract entries in DB from the original list of TransactionData
        val stateRefsInDB = committedStates.map { it.id }.toSet()
        // Anything not returned by the DB is missing, including refs the DB never saw.
        return stateRefsToCheck - stateRefsInDB
    }

    private fun getMissingTransactionIds(transactionIdsToCheck: Set<String>, entityManager: EntityManager): Set<String> {
        // read consumed transactionIds from DB
        val consumedTransactions = findCommittedTransactions(entityManager, transactionIdsToCheck)

        // subtract entries in DB from the original list of TransactionData
        val transactionIdsInDB = consumedTransactions.map { it.transactionId }
        return transactionIdsToCheck - transactionIdsInDB
    }

    private fun findCommittedStates(entityManager: EntityManager, stateRefsBatch: List<String>): List<CommittedState> {
        return entityManager.createNamedQuery("CommittedState.select", CommittedState::class.java)
                .setParameter("ids", stateRefsBatch)
                .resultList
    }

    private fun findCommittedTransactions(entityManager: EntityManager, transactionIds: Set<String>): List<CommittedTransaction> {
        // All ids go in one IN clause here; only state refs are chunked.
        return entityManager.createQuery("SELECT t from ${CommittedTransaction::class.java.name} t WHERE t.transactionId in :ids", CommittedTransaction::class.java)
                .setParameter("ids", transactionIds)
                .resultList
    }

}

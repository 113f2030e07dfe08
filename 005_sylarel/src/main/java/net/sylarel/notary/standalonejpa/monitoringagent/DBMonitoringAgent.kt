package net.sylarel.notary.standalonejpa.monitoringagent

import com.codahale.metrics.MetricRegistry
import com.google.common.collect.Queues
import net.sylarel.core.serialization.SingletonSerializeAsToken
import net.sylarel.core.utilities.contextLogger
import net.sylarel.notary.standalonejpa.DBMonitoringAgentConfig
import java.time.Clock
import java.util.LinkedList
import java.util.Random
import java.util.concurrent.DelayQueue
import java.util.concurrent.TimeUnit
import javax.persistence.EntityManagerFactory
import kotlin.concurrent.thread

/**
 * A simple agent that accepts a stream of notarised transactions in the form of [TransactionData] items and
 * verifies that they have been persisted to the DB:
 *
 * 1. It will wait for each (sampled) notarised transaction to be available on the DB on a background thread.
 * 2. The transaction and all its input states should be present on the DB, if they aren't then the relevant
 *    info is passed to the [MissingDataHandler] for further processing.
 */
class DBMonitoringAgent(private val clock: Clock,
                        private val config: DBMonitoringAgentConfig,
                        private val missingDataHandler: MissingDataHandler,
                        private val random: Random,
                        entityManagerFactory: EntityManagerFactory,
                        metricRegistry: MetricRegistry
) : SingletonSerializeAsToken() {
    /**
     * DelayQueue hands out an entry only once its check delay has passed, so the DB gets time to
     * commit before the entry is checked.
     */
    private val requestQueue = DelayQueue<DBMonitoringQueueEntry>()
    private val missingDataFinder = MissingDataFinder(entityManagerFactory, config.readBatchSize)

    /**
     * The metrics read requestQueue's size directly, so they track entries still waiting for their
     * delay as well as those due.
     */
    private val metrics = DBMonitoringAgentMetrics(this::class.simpleName!!, metricRegistry, requestQueue)

    /**
     * Starts as soon as the agent is built. As a daemon it does not keep the JVM alive once other
     * threads end.
     */
    private val processorThread = thread(isDaemon = true, name = "DB Monitoring agent") {
        try {
            val buffer = LinkedList<DBMonitoringQueueEntry>()
            while (!Thread.interrupted()) {
                // Blocks until readBatchSize due entries are taken or batchTimeoutMs passes. It
                // throws InterruptedException if interrupted while waiting, which ends the loop.
                val drainedSize = Queues.drain(requestQueue, buffer, config.readBatchSize, config.batchTimeoutMs, TimeUnit.MILLISECONDS)
                // Zero means the timeout passed with no entry due yet.
                if (drainedSize == 0) {
                    continue
                }
                processEntries(buffer)
                // Clear the buffer so a batch is never checked twice.
                buffer.clear()
            }
        } catch (e: InterruptedException) {
            logger.warn("Notary DB monitoring agent thread interrupted.")
        }
        // Anything still queued at shutdown is dropped without being checked.
        if (logger.isDebugEnabled) logger.debug("Shutting down with ${requestQueue.size} in-flight requests unprocessed.")
    }

    fun stop() {
        processorThread.interrupt()
    }

    fun writeToQueue(values: List<TransactionData>) {
        // At a rate of 1.0 the random draw is skipped and every transaction is kept; at 0.25 about
        // a quarter are kept.
        val sampledValues = values.filter { config.sampleRate == 1.0 || random.nextDouble() < config.sampleRate }
        val transactionsPersistedForChecking = sampledValues.map {
            DBMonitoringQueueEntry(it, clock, config.dataCheckDelay.toMillis())
        }

        if (transactionsPersistedForChecking.isNotEmpty()) {
            requestQueue.addAll(transactionsPersistedForChecking)
            // Samples the queue size only when entries are added, unlike the gauge, which reads it
            // on every report.
            metrics.updateCheckQueueCount()
            val transactionIdsOnQueue = transactionsPersistedForChecking.map { it.transactionData.transactionId }
            if (logger.isDebugEnabled) logger.debug("persisted the following transactions for checking: $transactionIdsOnQueue")
        }
    }

    private fun processEntries(entries: List<DBMonitoringQueueEntry>) {
        if (logger.isDebugEnabled) logger.debug("Processing ${entries.size} entries")
        metrics.measureBatch {
            val dataToCheck = entries.map { it.transactionData }
            val missingData = missingDataFinder.getMissingEntries(dataToCheck)
            if (missingData.isNotEmpty()) {
                missingDataHandler.handle(missingData)
                metrics.missingTransactionDataCount.inc(missingData.size.toLong())
            }
            metrics.processedBatchSize.update(entries.size)
        }
    }

    companion object {
        private val logger = contextLogger()
    }
}

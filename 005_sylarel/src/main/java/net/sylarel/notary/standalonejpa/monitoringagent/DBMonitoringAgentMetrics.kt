/*
 * Registers batch-check metrics under a common prefix: callers record into the exposed histogram
 * and counter, measureBatch feeds the timer, and the check queue's size is both sampled into a
 * histogram by updateCheckQueueCount and read live by a gauge.
 */
package net.sylarel.notary.standalonejpa.monitoringagent

import com.codahale.metrics.Gauge
import com.codahale.metrics.MetricRegistry
import com.google.common.base.Stopwatch
import java.util.concurrent.TimeUnit

class DBMonitoringAgentMetrics(metricPrefix: String,
                               metricRegistry: MetricRegistry,
                               private val checkQueue: Collection<*>) {
    val processedBatchSize = metricRegistry.histogram("$metricPrefix.ProcessedBatchSize")
    val missingTransactionDataCount = metricRegistry.counter("$metricPrefix.MissingDataCount")
    private val batchTimer = metricRegistry.timer("$metricPrefix.BatchCheck")
    private val checkQueueCount = metricRegistry.histogram("$metricPrefix.checkQueue.size")
    /**
     * The gauge reads the collection's size each time the registry polls it, so it needs no
     * explicit updates.
     */
    private val queueSizeGauge = metricRegistry.register("$metricPrefix.CheckQueueSize", object : Gauge<Int> {
        override fun getValue(): Int = checkQueue.size
    })

    fun updateCheckQueueCount() {
        checkQueueCount.update(checkQueue.size)
    }

    /** Runs [block], records its duration in the batch timer and returns that duration in milliseconds. */
    fun measureBatch(block: () -> Unit): Long {
        val batchTime = Stopwatch.createStarted()
        val elapsed: Long
        try {
            block()
        }
        finally {
            // Done in finally so the duration is recorded even when block throws; the exception
            // then propagates instead of a value being returned.
            batchTime.stop()
            elapsed = batchTime.elapsed(TimeUnit.MILLISECONDS)
            batchTimer.update(elapsed, TimeUnit.MILLISECONDS)
        }
        return elapsed
    }
}

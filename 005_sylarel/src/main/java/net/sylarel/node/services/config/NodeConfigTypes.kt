/*
 * Value types for node configuration sections. Node falls back to PerformanceTuning.default when
 * the tuning section is absent.
 */
package net.sylarel.node.services.config

import java.time.Duration

/** `enterpriseConfiguration.maintenanceMode`: a Quartz cron schedule and how long each window lasts. */
data class MaintenanceMode(val schedule: String, val duration: Duration)

/** `processedMessageCleanup`: retention of processed message ids; null takes the node's default. */
data class ProcessedMessageCleanup(val generalRetentionPeriodInDays: Int?, val senderRetentionPeriodInDays: Int?)

/** `enterpriseConfiguration.tuning`. */
data class PerformanceTuning(
    val flowThreadPoolSize: Int,
    val maximumMessagingBatchSize: Int,
    val rpcThreadPoolSize: Int,
    val p2pConfirmationWindowSize: Int,
    val brokerConnectionTtlCheckIntervalMs: Long,
    val journalBufferTimeout: Int,
    val journalBufferSize: Int?,
    val enableP2PCompression: Boolean,
    val backchainFetchBatchSize: Int,
    val softLockingSqlInClauseSize: Int,
    val enableURLConnectionCache: Boolean
) {
    companion object {
        /**
         * Defaults when the tuning section is absent. The confirmation window is 1024 * 1024 =
         * 1048576, and journalBufferSize is left null.
         */
        val default = PerformanceTuning(
            flowThreadPoolSize = 8,
            maximumMessagingBatchSize = 256,
            rpcThreadPoolSize = 4,
            p2pConfirmationWindowSize = 1024 * 1024,
            brokerConnectionTtlCheckIntervalMs = 20,
            journalBufferTimeout = 1_000_000,
            journalBufferSize = null,
            enableP2PCompression = true,
            backchainFetchBatchSize = 50,
            softLockingSqlInClauseSize = 16,
            enableURLConnectionCache = false
        )
    }
}

/*
 * Checks that the performance tuning and processed message cleanup specs fill absent optional keys
 * with their defaults.
 */
package net.sylarel.node.services.config

import com.typesafe.config.ConfigFactory
import net.sylarel.node.services.config.schema.v1.PerformanceTuningSpec
import net.sylarel.node.services.config.schema.v1.ProcessedMessageCleanupSpec
import org.junit.Assert.assertEquals
import org.junit.Test

class ConfigSpecsTest {
    private val mandatory = "flowThreadPoolSize = 2, maximumMessagingBatchSize = 3, rpcThreadPoolSize = 4, p2pConfirmationWindowSize = 5, " +
            "brokerConnectionTtlCheckIntervalMs = 6"

    @Test
    fun `absent optional keys take their defaults`() {
        // Only the five mandatory keys and backchainFetchBatchSize are given, so every other field
        // must equal PerformanceTuning.default.
        val tuning = PerformanceTuningSpec.parse(ConfigFactory.parseString("$mandatory, backchainFetchBatchSize = 7")).value
        assertEquals(PerformanceTuning.default.copy(flowThreadPoolSize = 2, maximumMessagingBatchSize = 3, rpcThreadPoolSize = 4,
                p2pConfirmationWindowSize = 5, brokerConnectionTtlCheckIntervalMs = 6, backchainFetchBatchSize = 7), tuning)
        // When only the general period is given, the sender retention period parses as null.
        assertEquals(ProcessedMessageCleanup(3, null), ProcessedMessageCleanupSpec.parse(ConfigFactory.parseString("generalRetentionPeriodInDays = 3")).value)
    }
}

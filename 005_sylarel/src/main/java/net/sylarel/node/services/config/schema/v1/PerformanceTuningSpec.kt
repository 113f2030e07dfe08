/*
 * Describes the PerformanceTuning configuration section as a specification. Delegated properties
 * declare each entry's type and whether it is required. parseValid reads every entry from the
 * options-applied config and builds one PerformanceTuning. Five entries carry no optional marker.
 * The other six are optional, and all of them except journalBufferSize fall back to the matching
 * value in PerformanceTuning.default.
 */
package net.sylarel.node.services.config.schema.v1

import com.typesafe.config.Config
import net.sylarel.common.configuration.parsing.internal.Configuration
import net.sylarel.common.configuration.parsing.internal.withOptions
import net.sylarel.common.validation.internal.Validated
import net.sylarel.node.services.config.PerformanceTuning

internal object PerformanceTuningSpec : Configuration.Specification<PerformanceTuning>("PerformanceTuning") {
    private val flowThreadPoolSize by int()
    private val maximumMessagingBatchSize by int()
    private val rpcThreadPoolSize by int()
    private val p2pConfirmationWindowSize by int()
    private val brokerConnectionTtlCheckIntervalMs by long()
    /**
     * The fallback is read from PerformanceTuning.default, so changing a default there changes
     * what a config without this entry yields.
     */
    private val journalBufferTimeout by int().optional().withDefaultValue(PerformanceTuning.default.journalBufferTimeout)
    /**
     * Unlike the other optional entries, this one has no default value, so this spec supplies no
     * fallback when the entry is absent.
     */
    private val journalBufferSize by int().optional()
    private val enableP2PCompression by boolean().optional().withDefaultValue(PerformanceTuning.default.enableP2PCompression)
    private val backchainFetchBatchSize by int().optional().withDefaultValue(PerformanceTuning.default.backchainFetchBatchSize)
    private val softLockingSqlInClauseSize by int().optional().withDefaultValue(PerformanceTuning.default.softLockingSqlInClauseSize)
    private val enableURLConnectionCache by boolean().optional().withDefaultValue(PerformanceTuning.default.enableURLConnectionCache)

    override fun parseValid(configuration: Config, options: Configuration.Options): Validated<PerformanceTuning, Configuration.Validation.Error> {
        // All lookups below go through this options-applied view rather than the raw Config.
        val config = configuration.withOptions(options)
        // Arguments are passed by position, so their order must match the PerformanceTuning
        // constructor. Swapping two int entries would still compile but would assign the wrong
        // values.
        return Validated.valid(PerformanceTuning(
                config[flowThreadPoolSize],
                config[maximumMessagingBatchSize],
                config[rpcThreadPoolSize],
                config[p2pConfirmationWindowSize],
                config[brokerConnectionTtlCheckIntervalMs],
                config[journalBufferTimeout],
                config[journalBufferSize],
                config[enableP2PCompression],
                config[backchainFetchBatchSize],
                config[softLockingSqlInClauseSize],
                config[enableURLConnectionCache]
        ))
    }
}

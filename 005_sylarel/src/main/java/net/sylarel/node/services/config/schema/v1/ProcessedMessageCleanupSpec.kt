/*
 * Describes the ProcessedMessageCleanup configuration section: two optional integer entries with
 * no default value, read in parseValid from the options-applied config and wrapped as a valid
 * ProcessedMessageCleanup.
 */
package net.sylarel.node.services.config.schema.v1

import com.typesafe.config.Config
import net.sylarel.common.configuration.parsing.internal.Configuration
import net.sylarel.common.configuration.parsing.internal.withOptions
import net.sylarel.common.validation.internal.Validated
import net.sylarel.node.services.config.ProcessedMessageCleanup

internal object ProcessedMessageCleanupSpec : Configuration.Specification<ProcessedMessageCleanup>("ProcessedMessageCleanup") {
    private val generalRetentionPeriodInDays by int().optional()
    private val senderRetentionPeriodInDays by int().optional()

    override fun parseValid(configuration: Config, options: Configuration.Options): Validated<ProcessedMessageCleanup, Configuration.Validation.Error> {
        val config = configuration.withOptions(options)
        // Values are passed by position, general period first and sender period second, matching
        // the declaration order above.
        return Validated.valid(
            ProcessedMessageCleanup(
                config[generalRetentionPeriodInDays],
                config[senderRetentionPeriodInDays]
            )
        )
    }
}

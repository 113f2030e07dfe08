/*
 * Holds the three retention settings for processed message ids and builds them from an optional
 * cleanup config, filling whatever the config leaves out with the defaults below.
 */
package net.sylarel.node.utilities

import net.sylarel.node.services.config.ProcessedMessageCleanup

/** Retention of processed message ids, as the message id cleanup task reads it. */
data class MessageCleanupParams(val generalRetentionPeriodInDays: Int, val senderRetentionWindowInRecords: Int, val senderRetentionPeriodInDays: Int) {
    companion object {
        const val DEFAULT_GENERAL_RETENTION_DAYS = 365
        const val DEFAULT_SENDER_RETENTION_RECORDS = 10
        const val DEFAULT_SENDER_RETENTION_DAYS = 7

        /**
         * A null cleanup gives (365, 10, 7), and a cleanup with only a general period of 3 gives
         * (3, 10, 7). The record window always takes its default, since it is not read from
         * cleanup.
         */
        fun of(cleanup: ProcessedMessageCleanup?) = MessageCleanupParams(
            cleanup?.generalRetentionPeriodInDays ?: DEFAULT_GENERAL_RETENTION_DAYS,
            DEFAULT_SENDER_RETENTION_RECORDS,
            cleanup?.senderRetentionPeriodInDays ?: DEFAULT_SENDER_RETENTION_DAYS)
    }
}

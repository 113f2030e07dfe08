/*
 * Enumerates transaction kinds stored in a metering key's transaction_type column.
 */
package net.sylarel.ext.api.schema.metering

enum class TransactionType {
    WIRE,
    CONTRACT_UPGRADE,
    NOTARY_CHANGE,
    UNKNOWN,
    PRUNED_DATA,
    NODE_SHUTDOWN
}

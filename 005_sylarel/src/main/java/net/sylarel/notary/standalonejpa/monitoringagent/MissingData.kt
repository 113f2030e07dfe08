/*
 * Describes one transaction's missing data: whether the transaction itself is absent, and which
 * states are.
 */
package net.sylarel.notary.standalonejpa.monitoringagent

data class MissingData(val transactionId: String, val transactionMissing: Boolean, val missingStates: List<String>)

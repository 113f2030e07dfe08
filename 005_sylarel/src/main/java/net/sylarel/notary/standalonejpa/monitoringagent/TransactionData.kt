/*
 * Holds a transaction id and its input state references as plain strings, so they can be matched
 * against stored ids.
 */
package net.sylarel.notary.standalonejpa.monitoringagent

import net.sylarel.core.contracts.StateRef
import net.sylarel.core.crypto.SecureHash
import net.sylarel.notary.standalonejpa.encodeStateRef

data class TransactionData(
        val transactionId: String,
        val inputStateRefs: List<String>
) {
    companion object {
        /**
         * Converts the hash with toString and each StateRef with encodeStateRef, keeping input
         * order and duplicates.
         */
        fun build(transactionId: SecureHash, inputStateRefs: List<StateRef>): TransactionData {
            return TransactionData(
                    transactionId.toString(),
                    inputStateRefs.map { it.encodeStateRef() }
            )
        }
    }

}

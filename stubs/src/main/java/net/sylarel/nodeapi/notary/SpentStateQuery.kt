// Stands in for the platform's notary spent-state query result types.
package net.sylarel.nodeapi.notary

import net.sylarel.core.contracts.StateRef
import net.sylarel.core.serialization.CordaSerializable
import java.time.Instant

object SpentStateQuery {
    /** One attempt to spend [stateRef]. */
    @CordaSerializable
    data class SpendEvent(val stateRef: StateRef, val consumingTxId: String, val requestingParty: String,
                          val requestTimestamp: Instant, val success: Boolean)

    /** The spend events found, and whether more remain past the last one. */
    @CordaSerializable
    data class Result(val spendEvents: List<SpendEvent>, val moreResults: Boolean)
}

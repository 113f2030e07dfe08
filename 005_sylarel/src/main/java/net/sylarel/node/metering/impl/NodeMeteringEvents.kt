/*
 * Accumulates metering events immutably: each addition returns a new copy, and newTransaction
 * starts an empty batch.
 */
package net.sylarel.node.metering.impl

import net.sylarel.node.CordaClock
import java.time.Instant
import java.util.UUID

/**
 *  Node metering event aggregator class.
 */
internal data class NodeMeteringEvents(
    val events : List<MeteringData>,
    val lastUpdated : Instant,
    val flowsSigned : Set<UUID>
) {

    /**
     * Fixed at construction; each copy computes its own.
     */
    val size : Int = events.size

    /**
     * Stamps lastUpdated from the clock; a null flow leaves flowsSigned unchanged, and a repeated
     * id adds nothing.
     */
    fun addEvent(clock: CordaClock, event: MeteringData, flow: UUID?) : NodeMeteringEvents {
        return NodeMeteringEvents(
            events + event,
            clock.instant(),
            flow?.let { flowsSigned + flow } ?: flowsSigned
        )
    }

    companion object {

        fun newTransaction(clock: CordaClock) : NodeMeteringEvents {
            return NodeMeteringEvents(emptyList(), clock.instant(), emptySet())
        }

    }
}

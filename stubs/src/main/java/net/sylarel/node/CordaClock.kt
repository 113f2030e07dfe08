// Stands in for the platform's node clock.
package net.sylarel.node

import java.time.Clock
import java.time.Instant
import java.time.ZoneId

open class CordaClock(private val delegate: Clock = Clock.systemUTC()) : Clock() {
    override fun instant(): Instant = delegate.instant()
    override fun getZone(): ZoneId = delegate.zone
    /**
     * In this stub withZone gives a clock in the new zone, unlike the platform's CordaClock, which
     * throws UnsupportedOperationException.
     */
    override fun withZone(zone: ZoneId): Clock = CordaClock(delegate.withZone(zone))
}

/*
 * Wraps transaction data as a delayed queue entry that becomes available delayMs after
 * construction, as measured by the supplied clock.
 */
package net.sylarel.notary.standalonejpa.monitoringagent

import java.time.Clock
import java.util.concurrent.Delayed
import java.util.concurrent.TimeUnit

data class DBMonitoringQueueEntry(val transactionData: TransactionData,
                                  private val clock: Clock,
                                  private val delayMs: Long) : Delayed {
    private val submittedTime = clock.instant().toEpochMilli()
    private val availableForCheckingTime = submittedTime + delayMs

    override fun compareTo(other: Delayed?): Int {
        if (other !is DBMonitoringQueueEntry) return 0
        return if (submittedTime < other.submittedTime) -1
        else if (submittedTime == other.submittedTime) 0
        else 1
    }

    override fun getDelay(unit: TimeUnit): Long {
        // Negative once the availability time has passed: with a 500 ms delay, checking 600 ms
        // after submission gives -100 ms, so the entry counts as expired.
        val timeToWait = availableForCheckingTime - clock.instant().toEpochMilli()
        return unit.convert(timeToWait, TimeUnit.MILLISECONDS)
    }
}

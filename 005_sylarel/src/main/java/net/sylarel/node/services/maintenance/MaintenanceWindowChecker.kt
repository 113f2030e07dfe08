package net.sylarel.node.services.maintenance

import net.sylarel.core.utilities.contextLogger
import java.time.Duration
import java.time.format.DateTimeFormatter
import java.util.Date

/** Checks maintenance windows against each other and against the time a run starts. */
class MaintenanceWindowChecker {

    data class UpcomingEvents(val numEventsInNextWeek: Int)

    /** Counts the windows that start in the week after [now], warning where one starts before the previous one ends. */
    fun checkUpcomingEventsForNextWeek(now: Date, duration: Duration, generator: CronSequencer): UpcomingEvents {
        val weekEnd = now.time + Duration.ofDays(7).toMillis()
        var count = 0
        var previousEnd: Date? = null
        var next = generator.next(now)
        while (next.time < weekEnd) {
            if (previousEnd != null && next.before(previousEnd)) {
                logger.warn("The maintenance window starting at ${formatAsUTC(next)} starts before the previous window ends at ${formatAsUTC(previousEnd)}")
            }
            count++
            previousEnd = Date(next.time + duration.toMillis())
            next = generator.next(next)
        }
        return UpcomingEvents(count)
    }

    /** Warns when the run for [window] starts after the window has closed; a zero duration never closes. */
    fun checkCurrentEvent(window: Date, duration: Duration, generator: CronSequencer) {
        val now = Date()
        val windowEnd = Date(window.time + duration.toMillis())
        if (!duration.isZero && now.after(windowEnd)) {
            logger.warn("Maintenance tasks for the window at ${formatAsUTC(window)} start at ${formatAsUTC(now)}, after the window closed at " +
                    "${formatAsUTC(windowEnd)}; the next window is at ${formatAsUTC(generator.next(now))}")
        }
    }

    companion object {
        private val logger = contextLogger()

        fun formatAsUTC(date: Date): String = DateTimeFormatter.ISO_INSTANT.format(date.toInstant())
    }
}

package net.sylarel.node.services.maintenance

import org.quartz.CronExpression
import java.text.ParseException
import java.util.Date
import java.util.TimeZone

/**
 * The times of a cron [schedule] (Quartz syntax, seconds first) in [timeZone].
 * @throws IllegalArgumentException if the schedule cannot be parsed.
 */
class CronSequencer(schedule: String, timeZone: TimeZone) {
    private val expression = try {
        CronExpression(schedule).also { it.timeZone = timeZone }
    } catch (ex: ParseException) {
        throw IllegalArgumentException("Invalid cron schedule '$schedule': ${ex.message}", ex)
    }

    /** The first time of the schedule after [date]. */
    fun next(date: Date): Date = requireNotNull(expression.getNextValidTimeAfter(date)) { "The schedule has no time after $date" }
}

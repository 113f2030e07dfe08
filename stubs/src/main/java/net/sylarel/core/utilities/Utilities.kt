// Stands in for the platform's core utilities: logging, Try and ProgressTracker.
package net.sylarel.core.utilities

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/** Logger named after the enclosing class of the companion object it is called in. */
@Suppress("NOTHING_TO_INLINE")
inline fun Any.contextLogger(): Logger = LoggerFactory.getLogger(javaClass.enclosingClass ?: javaClass)

/** The outcome of a computation: its value or what it threw. */
sealed class Try<out A> {
    data class Success<out A>(val value: A) : Try<A>()
    data class Failure<out A>(val exception: Throwable) : Try<A>()

    companion object {
        inline fun <T> on(body: () -> T): Try<T> = try {
            Success(body())
        } catch (t: Throwable) {
            Failure(t)
        }
    }
}

object ProgressTracker {
    data class Step(val label: String)
}

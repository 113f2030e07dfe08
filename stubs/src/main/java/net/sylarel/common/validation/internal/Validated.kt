// Stands in for the platform's validation result type.
package net.sylarel.common.validation.internal

/** A value, or the errors that kept it from being made. */
class Validated<out TARGET, out ERROR> private constructor(private val target: TARGET?, val errors: Set<ERROR>) {
    val isValid: Boolean get() = errors.isEmpty()

    /** The value; throws when there are errors. */
    @Suppress("UNCHECKED_CAST")
    val value: TARGET get() = if (isValid) target as TARGET else throw IllegalStateException("Invalid: $errors")

    companion object {
        fun <TARGET, ERROR> valid(target: TARGET): Validated<TARGET, ERROR> = Validated(target, emptySet())
        fun <TARGET, ERROR> invalid(errors: Set<ERROR>): Validated<TARGET, ERROR> = Validated(null, errors)
    }
}

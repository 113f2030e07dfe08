// Stands in for the platform's core types that the parts use; not the platform's own code.
package net.sylarel.core

/** Base of the platform's checked failures. */
open class CordaException(message: String?, cause: Throwable? = null) : Exception(message, cause)

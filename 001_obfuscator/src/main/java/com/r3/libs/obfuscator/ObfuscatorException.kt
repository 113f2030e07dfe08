package com.r3.libs.obfuscator

/**
 * Base of the exceptions the obfuscator throws.
 */
open class ObfuscatorException(message: String, cause: Exception?) : Exception(message, cause)

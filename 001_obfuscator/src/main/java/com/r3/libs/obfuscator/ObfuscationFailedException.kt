package com.r3.libs.obfuscator

/**
 * The message repeats the cause's message, e.g. a HOCON parse error.
 */
class ObfuscationFailedException(cause: Exception) : ObfuscatorException("Failed to obfuscate configuration: ${cause.message}", cause)

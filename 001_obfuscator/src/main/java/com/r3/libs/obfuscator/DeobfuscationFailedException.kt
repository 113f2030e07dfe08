package com.r3.libs.obfuscator

/**
 * The message repeats the cause's message, e.g. a parse or Base64 error.
 */
class DeobfuscationFailedException(cause: Exception) : ObfuscatorException("Failed to deobfuscate configuration: ${cause.message}", cause)

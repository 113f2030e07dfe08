/*
 * Signals that no hardware address was found; it carries no cause.
 */
package com.r3.libs.obfuscator

class MissingHardwareAddressException : ObfuscatorException("Unable to find machine's hardware address", null)

// Stands in for the platform's SecureHash: a SHA-256 value, equal by its bytes, printed as hex.
package net.sylarel.core.crypto

import java.security.MessageDigest

class SecureHash(val bytes: ByteArray) {
    override fun equals(other: Any?) = other is SecureHash && bytes.contentEquals(other.bytes)
    override fun hashCode() = bytes.contentHashCode()
    override fun toString() = bytes.joinToString("") { "%02X".format(it) }

    companion object {
        val zeroHash = SecureHash(ByteArray(32))
        fun sha256(bytes: ByteArray) = SecureHash(MessageDigest.getInstance("SHA-256").digest(bytes))
        fun sha256(text: String) = sha256(text.toByteArray())
        fun parse(hex: String) = SecureHash(ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() })
    }
}

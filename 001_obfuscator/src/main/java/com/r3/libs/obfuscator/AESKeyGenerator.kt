package com.r3.libs.obfuscator

import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

private const val SALT_LENGTH = 16
private const val SALT_ITERATIONS = 65536
const val DERIVED_KEY_SIZE = 256 // in bits
private const val ALL_ONES = 255 // bit set

class AESKeyGenerator(obfuscationOptions: ObfuscationOptions) {

    private val generatedKey by lazy {
        aesKeyFromHardwareAddress()
    }

    private val legacyGeneratedKey by lazy {
        legacyAesKeyFromHardwareAddress()
    }
    private val seed: ByteArray = obfuscationOptions.seed
    private val passphrase: ByteArray = obfuscationOptions.passphrase

    private fun aesKeyFromHardwareAddress(): ByteArray {
        // Both inputs are cycled and cut to 16 bytes, so a seed 1,2,3 gives 1,2,3,1,2,3,...,1. An
        // empty array makes take never finish.
        val salt = seed.repeated.take(SALT_LENGTH).toList().toByteArray()
        val password = passphrase.repeated.take(SALT_LENGTH).map { it.toChar() }.toList()
        val spec = PBEKeySpec(password.toCharArray(), salt, SALT_ITERATIONS, DERIVED_KEY_SIZE)
        val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec)
        return key.encoded
    }

    /**
     * Legacy key generation function: adds seed and passphrase bytes pairwise.
     */
    private fun legacyAesKeyFromHardwareAddress(): ByteArray {
        val seedBytes = seed.repeated.take(SALT_LENGTH)
        val passphraseBytes = passphrase.repeated.take(SALT_LENGTH)

        // Each sum wraps modulo 256 because infix and binds looser than plus: bytes 0x80 and 0x90
        // sum to -240 as Ints, which masks to 0x10.
        return seedBytes
                .zip(passphraseBytes) { a, b -> (a + b and ALL_ONES).toByte() }
                .toList().toByteArray()
    }

    fun getKey(legacy: Boolean = false): ByteArray = if (legacy) legacyGeneratedKey else generatedKey

    private val ByteArray.repeated: Sequence<Byte>
        get() = generateSequence { asIterable() }.flatten()

}

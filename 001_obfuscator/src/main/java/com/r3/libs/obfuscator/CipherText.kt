/*
 * Holds the result of AES-GCM encryption: the ciphertext with its appended 128-bit tag, plus the
 * random initialization vector. encryptBLOB builds one from plaintext, key and additional
 * authenticated data, and decrypt reverses it with the same key and AAD. The legacy flag stored in
 * the instance switches the key and vector length from 32 to 16 bytes, so decrypt applies the
 * length rule the data was encrypted under.
 */
package com.r3.libs.obfuscator

import java.security.InvalidAlgorithmParameterException
import java.security.SecureRandom
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class CipherText(internal val bytes: ByteArray,
                 internal val initializationVector: ByteArray,
                 private val legacy: Boolean = false) {

    @Throws(DeobfuscationFailedException::class)
    fun decrypt(key: ByteArray, aad: ByteArray): ByteArray {
        val expectedKeyLength = expectedKeyLength(legacy)
        require(key.size == expectedKeyLength) { "Invalid key length - must be exactly $expectedKeyLength bytes long" }
        require(initializationVector.size == expectedKeyLength) { "Invalid initialization vector - must be exactly $expectedKeyLength bytes long" }

        // A new Cipher is created per call because an instance holds state between init and
        // doFinal.
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val keySpec = SecretKeySpec(key, "AES")
        val ivSpec = GCMParameterSpec(TAG_LENGTH_BITS, initializationVector)

        try {
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec)
            cipher.updateAAD(aad)
            return cipher.doFinal(bytes)
        } catch (e: AEADBadTagException) {
            throw DeobfuscationFailedException(e)
        } catch (e: InvalidAlgorithmParameterException) {
            throw DeobfuscationFailedException(e)
        }
    }

    companion object {

        /*
            AES GCM with a 128 bit authentication tag and a 256 bit key.
            The initialization vector is a fresh random nonce for every encryption.
        */

        private const val KEY_LENGTH_BYTES = 32

        private const val TAG_LENGTH_BITS = 128

        /**
         * Legacy additional authenticated data.
         */
        internal val LEGACY_AAD = byteArrayOf(
                0x00, 0x77, 0x11, 0x66, 0x22, 0x55, 0x33, 0x44
        )

        /**
         * Legacy key length.
         */
        const val LEGACY_KEY_LENGTH_BYTES = 16

        fun encryptBLOB(plainText: ByteArray,
                        key: ByteArray,
                        aad: ByteArray,
                        legacy: Boolean = false): CipherText {
            // The same length rule that decrypt enforces, so a CipherText built here passes
            // decrypt's checks when given the same key.
            require(key.size == expectedKeyLength(legacy)) {
                "Invalid key length - must be exactly ${expectedKeyLength(legacy)} bytes long"
            }

            val iv = generateInitializationVector(legacy)
            val keySpec = SecretKeySpec(key, "AES")
            val ivSpec = GCMParameterSpec(TAG_LENGTH_BITS, iv)

            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec)
            cipher.updateAAD(aad)
            // doFinal appends the 16-byte tag, so a 10-byte plaintext yields 26 bytes.
            val text = cipher.doFinal(plainText)

            return CipherText(text, iv, legacy)
        }

        private fun generateInitializationVector(legacy: Boolean = false): ByteArray {
            // The vector's length follows the key length, 32 or 16 bytes, which matches the size
            // decrypt requires.
            val initializationVector = ByteArray(expectedKeyLength(legacy))
            SecureRandom().nextBytes(initializationVector)
            return initializationVector
        }

        private fun expectedKeyLength(legacy: Boolean = false): Int =
            if (legacy) LEGACY_KEY_LENGTH_BYTES else KEY_LENGTH_BYTES
    }
}

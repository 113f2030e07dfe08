package com.r3.libs.obfuscator

import com.typesafe.config.Config
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueFactory
import java.util.Base64

class DeobfuscationOperator(obfuscationOptions: ObfuscationOptions, inputConfig: Config) : ConfigOperator {

    companion object {
        private const val IV_INDEX = 1
        private const val VALUE_INDEX = 2
        private val decryptionBlobRegex = Regex("""<\{([^:]+):([^}]+)}>""", RegexOption.IGNORE_CASE)
    }

    private val aesKeyGenerator = AESKeyGenerator(obfuscationOptions)

    override val rawFields = mutableListOf<String>()
    override var processedConfig: Config = inputConfig
        private set

    override fun processConfigValue(configValue: String, configKey: String) {
        // Only the matched blobs are replaced, so surrounding text stays, and a string with no
        // blob is stored unchanged.
        decryptionBlobRegex.replace(configValue) { match ->
            val iv = match.groupValues[IV_INDEX].fromBase64()
            val value = match.groupValues[VALUE_INDEX].fromBase64()
            // The dotted key path, for example db.password, is the associated data for values not
            // in the legacy format.
            val aadByteArray = configKey.toByteArray(Charsets.UTF_8)
            // A 16-byte IV marks a value written in the legacy format
            if (iv.size == CipherText.LEGACY_KEY_LENGTH_BYTES) {
                CipherText(value, iv, true).decrypt(aesKeyGenerator.getKey(true), CipherText.LEGACY_AAD)
            } else {
                CipherText(value, iv).decrypt(aesKeyGenerator.getKey(), aadByteArray)
            }.also {
                // This runs once per blob, so a key holding two blobs is counted twice in
                // fieldCount.
                rawFields.add(configKey)
            }.let {
                String(it, Charsets.UTF_8)
            }
        }.let {
            processedConfig = processedConfig.withValue(configKey, ConfigValueFactory.fromAnyRef(it))
        }
    }

    override fun writeBack(configValue: ConfigValue, configKey: String) {
        processedConfig = processedConfig.withValue(configKey, configValue)
    }

    private fun String.fromBase64(): ByteArray {
        return try {
            Base64.getDecoder().decode(this)
        } catch (e: IllegalArgumentException) {
            throw DeobfuscationFailedException(e)
        }
    }
}

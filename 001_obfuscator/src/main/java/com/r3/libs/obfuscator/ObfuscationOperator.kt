package com.r3.libs.obfuscator

import com.typesafe.config.Config
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueFactory
import java.util.Base64

/**
 * Counterpart of [DeobfuscationOperator]: encrypts the text of every "<{text}>" in a string value.
 * An empty blob "<{}>" takes its text from [inputDelegate], which is given the key path.
 */
class ObfuscationOperator(obfuscationOptions: ObfuscationOptions, inputConfig: Config,
                          private val inputDelegate: ((String) -> String)? = null) : ConfigOperator {

    companion object {
        private const val TEXT_INDEX = 1
        private val encryptionBlobRegex = Regex("""<\{(.*?)}>""", RegexOption.DOT_MATCHES_ALL)
    }

    private val aesKeyGenerator = AESKeyGenerator(obfuscationOptions)

    override val rawFields = mutableListOf<String>()
    override var processedConfig: Config = inputConfig
        private set

    override fun processConfigValue(configValue: String, configKey: String) {
        encryptionBlobRegex.replace(configValue) { match ->
            val plainText = match.groupValues[TEXT_INDEX].ifEmpty { inputDelegate?.invoke(configKey) ?: "" }
            // The full dotted key is the AAD, as DeobfuscationOperator expects.
            val cipherText = CipherText.encryptBLOB(plainText.toByteArray(Charsets.UTF_8), aesKeyGenerator.getKey(),
                    configKey.toByteArray(Charsets.UTF_8))
            rawFields.add(configKey)
            "<{${cipherText.initializationVector.toBase64()}:${cipherText.bytes.toBase64()}}>"
        }.let {
            processedConfig = processedConfig.withValue(configKey, ConfigValueFactory.fromAnyRef(it))
        }
    }

    override fun writeBack(configValue: ConfigValue, configKey: String) {
        processedConfig = processedConfig.withValue(configKey, configValue)
    }

    private fun ByteArray.toBase64(): String = Base64.getEncoder().encodeToString(this)
}

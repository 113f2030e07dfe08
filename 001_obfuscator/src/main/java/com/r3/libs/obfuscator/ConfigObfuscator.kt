package com.r3.libs.obfuscator

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigList
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigRenderOptions
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueType

object ConfigObfuscator {

    /**
     * Output keeps HOCON syntax and user comments but drops origin comments, unlike the JSON
     * default of serialize.
     */
    private val options = ConfigRenderOptions.defaults()
        .setFormatted(true)
        .setJson(false)
        .setComments(true)
        .setOriginComments(false)

    /**
     * Obfuscate an HOCON `config` [String] that contains text enclosed in an <{ }> to indicate a value which will be substituted.
     * This method accepts an optional input delegate that is handed to the [ObfuscationOperator].
     * @return A new configuration containing only non-sensitive data when obfuscated via [ConfigOperator]
     * implementation.
     */
    fun obfuscateConfiguration(config: String, obfuscationOptions: ObfuscationOptions, inputDelegate: ((String) -> String)? = null): ObfuscationResult {
        return try {
            ConfigFactory.parseString(config)
        } catch (e: ConfigException) {
            throw ObfuscationFailedException(e)
        }.let { obfuscateConfiguration(it, obfuscationOptions, inputDelegate) }
    }

    /**
     * Obfuscate an HOCON [Config] instance
     * This method accepts an optional input delegate that is handed to the [ObfuscationOperator].
     * @return A new configuration containing only non-sensitive data when obfuscated via [ConfigOperator]
     * implementation.
     */
    @Throws(ObfuscationFailedException::class)
    fun obfuscateConfiguration(config: Config, obfuscationOptions: ObfuscationOptions, inputDelegate: ((String) -> String)? = null): ObfuscationResult {
        val obfuscator = ObfuscationOperator(obfuscationOptions, config, inputDelegate)
        return config.root().also {
            // Traversal fills the operator's processedConfig and rawFields, so both are read only
            // after it returns.
            traverseConfig(it, "", obfuscator)
        }.let {
            val rawFields = obfuscator.rawFields
            obfuscator.processedConfig.let { c -> serialize(c, options) }.let { ObfuscationResult(it, rawFields.size, rawFields) }
        }
    }

    private fun traverseConfig(value: ConfigValue, key: String, configOperator: ConfigOperator) {
        when (value) {
            is ConfigList -> {
                // List elements are addressed by index, e.g. the second element of "hosts" becomes
                // "hosts.1".
                value.forEachIndexed { i, it ->
                    traverseConfig(it, "$key.$i", configOperator)
                }
            }
            is ConfigObject -> {
                value.entries.forEach {
                    // Top-level keys have no parent, so no leading dot is added: "db", then
                    // "db.password", not ".db.password".
                    traverseConfig(it.value, if (!key.isBlank()) "$key.${it.key}" else it.key, configOperator)
                }
            }
            else -> {
                try {
                    // Only string leaves can hold a blob; numbers, booleans and nulls are copied
                    // as they are.
                    if (value.valueType() == ConfigValueType.STRING) {
                        configOperator.processConfigValue(value.unwrapped() as String, key)
                    } else {
                        configOperator.writeBack(value, key)
                    }
                } catch (e: ConfigException.NotResolved) {
                    configOperator.writeBack(value, key)
                }
            }
        }
    }

    /**
     * Deobfuscate an HOCON `config` [String] and substitute known secret ciphertext with their respective plaintext values.
     * @return a new configuration, containing all sensitive values replaced.
     */
    @Throws(DeobfuscationFailedException::class)
    fun deobfuscateConfiguration(config: String, obfuscationOptions: ObfuscationOptions): DeobfuscationResult {
        return try {
            ConfigFactory.parseString(config)
        } catch (e: ConfigException) {
            throw DeobfuscationFailedException(e)
        }.let { deobfuscateConfiguration(it, obfuscationOptions) }
    }

    /**
     * Deobfuscate an HOCON [Config] instance
     * @return a new configuration, containing all sensitive values replaced.
     */
    @Throws(DeobfuscationFailedException::class)
    fun deobfuscateConfiguration(config: Config, obfuscationOptions: ObfuscationOptions): DeobfuscationResult {
        val deobfuscator = DeobfuscationOperator(obfuscationOptions, config)
        return config.root().also {
            // The same traversal serves both directions; only the operator differs.
            traverseConfig(it, "", deobfuscator)
        }.let { deobfuscator.processedConfig.let { c -> serialize(c, options) }.let { DeobfuscationResult(it, deobfuscator.rawFields.size) } }
    }

    /**
     * Serialize an HOCON `config` instance into a [String]
     * @return an HOCON [String] instance.
     */
    fun serialize(config: Config, options: ConfigRenderOptions = ConfigRenderOptions.concise().setFormatted(true).setJson(true)): String {
        return serialize(config.root(), options)
    }

    /**
     * Serialize an HOCON [value] instance into a [String]
     *
     * Any [ConfigValue] implementation is accepted, not only a [ConfigObject].
     *
     * @return an HOCON [String] instance.
     */
    fun serialize(value: ConfigValue, options: ConfigRenderOptions = ConfigRenderOptions.concise().setFormatted(true).setJson(true)): String {
        // With the default options the output is formatted JSON and comments are dropped.
        return value.render(options)
    }

    /**
     * fieldCount always equals rawFields.size, because both are taken from the same list.
     */
    class ObfuscationResult(val content: String, val fieldCount: Int, val rawFields: List<String>)
    class DeobfuscationResult(val content: String, val fieldCount: Int)
}

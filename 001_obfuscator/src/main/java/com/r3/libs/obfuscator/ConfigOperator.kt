/*
 * Callback pair that a config traversal drives leaf by leaf, building up the rewritten Config and
 * the keys it touched.
 */
package com.r3.libs.obfuscator

import com.typesafe.config.Config
import com.typesafe.config.ConfigValue

interface ConfigOperator {

    val processedConfig: Config
    val rawFields: List<String>
    fun processConfigValue(configValue: String, configKey: String)
    fun writeBack(configValue: ConfigValue, configKey: String)
}

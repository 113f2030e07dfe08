// Stands in for the platform's configuration-parsing library: typed properties declared by
// delegation in a Specification, checked before the specification reads them.
package net.sylarel.common.configuration.parsing.internal

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import net.sylarel.common.validation.internal.Validated
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

object Configuration {

    data class Options(val strict: Boolean = false)

    object Validation {
        data class Error(val keyName: String, val typeName: String, val message: String)
    }

    /** A key of a section and how to read it. */
    class Property<TYPE>(val key: String, val typeName: String, val mandatory: Boolean, private val read: (Config, String) -> TYPE) {
        fun valueIn(configuration: Config): TYPE = read(configuration, key)
    }

    /** Declares a property named after the Kotlin property it is delegated to. */
    class PropertyDelegate<TYPE>(private val typeName: String, private val mandatory: Boolean,
                                 private val read: (Config, String) -> TYPE) {
        fun optional(): PropertyDelegate<TYPE?> = PropertyDelegate(typeName, false) { c, k -> if (c.hasPath(k)) read(c, k) else null }

        /** For an optional property: reads as [defaultValue] when its key is absent. */
        fun withDefaultValue(defaultValue: TYPE & Any): PropertyDelegate<TYPE & Any> =
            PropertyDelegate(typeName, false) { c, k -> read(c, k) ?: defaultValue }

        operator fun provideDelegate(thisRef: Specification<*>, property: KProperty<*>): ReadOnlyProperty<Specification<*>, Property<TYPE>> {
            val prop = Property(property.name, typeName, mandatory, read)
            thisRef.properties += prop
            return ReadOnlyProperty { _, _ -> prop }
        }
    }

    abstract class Specification<VALUE>(val name: String) {
        internal val properties = mutableListOf<Property<*>>()

        protected fun int() = PropertyDelegate("Int", true) { c, k -> c.getInt(k) }
        protected fun long() = PropertyDelegate("Long", true) { c, k -> c.getLong(k) }
        protected fun boolean() = PropertyDelegate("Boolean", true) { c, k -> c.getBoolean(k) }

        /** Reads a configuration already checked by [parse]. */
        protected abstract fun parseValid(configuration: Config, options: Options): Validated<VALUE, Validation.Error>

        /** One error per missing mandatory key or value of the wrong type; the value when there is none. */
        fun parse(configuration: Config, options: Options = Options()): Validated<VALUE, Validation.Error> {
            val errors = properties.mapNotNull { property ->
                when {
                    !configuration.hasPath(property.key) -> if (property.mandatory)
                        Validation.Error(property.key, property.typeName, "Missing mandatory key '${property.key}' in $name") else null
                    else -> try {
                        property.valueIn(configuration)
                        null
                    } catch (e: ConfigException) {
                        Validation.Error(property.key, property.typeName, "Key '${property.key}' in $name: expected ${property.typeName}: ${e.message}")
                    }
                }
            }.toSet()
            return if (errors.isEmpty()) parseValid(configuration, options) else Validated.invalid(errors)
        }
    }
}

/** A configuration together with the options it is read with. */
class ConfigWithOptions(private val config: Config, val options: Configuration.Options) {
    operator fun <TYPE> get(property: Configuration.Property<TYPE>): TYPE = property.valueIn(config)
}

fun Config.withOptions(options: Configuration.Options) = ConfigWithOptions(this, options)

// Stands in for the platform's MappedSchema: a named, versioned set of JPA entities.
package net.sylarel.core.schemas

open class MappedSchema(val schemaFamily: Class<*>, val version: Int, val mappedTypes: Iterable<Class<*>>) {
    /** Names the platform's migration changelog; the stand-in database generates its tables instead. */
    open val migrationResource: String? = null
}

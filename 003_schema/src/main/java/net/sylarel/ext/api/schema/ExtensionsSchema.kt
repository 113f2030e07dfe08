/*
 * Returns the extension's mapped schemas; the list holds only MeteringSchemaV1.
 */
package net.sylarel.ext.api.schema

import net.sylarel.core.schemas.MappedSchema
import net.sylarel.ext.api.schema.metering.MeteringSchemaV1

object ExtensionsSchema {
    fun getExtensionsSchema(): List<MappedSchema> = listOf(MeteringSchemaV1)
}

/*
 * Declares version 1 of the schema grouped under MeteringSchema, mapping four entity classes and
 * naming a migration resource for them.
 */
package net.sylarel.ext.api.schema.metering

import net.sylarel.core.schemas.MappedSchema

internal object MeteringSchemaV1 : MappedSchema(
    MeteringSchema::class.java, 1,
    listOf(
        PersistentMeteringEntry::class.java,
        PersistentCordappMetadata::class.java,
        PersistentCordappStackEntry::class.java,
        PersistentCommand::class.java
    )
) {
    override val migrationResource: String = "node-metering.changelog-master"
}

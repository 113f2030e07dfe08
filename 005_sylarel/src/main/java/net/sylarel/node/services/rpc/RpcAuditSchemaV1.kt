/*
 * Registers version 1 of the RPC audit schema, mapping RpcAuditEntry and naming its migration
 * changelog.
 */
package net.sylarel.node.services.rpc

import net.sylarel.core.schemas.MappedSchema
import net.sylarel.ext.api.schema.rpc.RpcAuditEntry

object RpcAuditSchemaV1 : MappedSchema(
    RpcAuditSchema.javaClass,
    1,
    listOf(RpcAuditEntry::class.java)
) {
    override val migrationResource = "node-core.changelog-master"
}

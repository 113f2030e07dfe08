/*
 * Serves the RPC audit table over RPC. It runs a filtered query and renders the rows as CSV or
 * JSON, and it deletes rows older than a given time. The database is assigned only when update
 * receives AfterNodeStart. Any call before that fails on the uninitialised lateinit field.
 */
package net.sylarel.extensions.node.rpc

import java.time.Instant
import net.sylarel.client.rpc.proxy.AuditDataRPCOps
import net.sylarel.core.utilities.Try
import net.sylarel.ext.api.ExtendedNodeServicesContext
import net.sylarel.ext.api.NodeRpcOps
import net.sylarel.ext.api.schema.rpc.RpcAuditEntry
import net.sylarel.nodeapi.internal.lifecycle.NodeInitialContext
import net.sylarel.nodeapi.internal.lifecycle.NodeLifecycleEvent
import net.sylarel.nodeapi.internal.persistence.CordaPersistence

/**
 * Implementation of [AuditDataRPCOps] over the node's RPC audit table.
 */
class AuditDataRPCOpsImpl : AuditDataRPCOps, NodeRpcOps<AuditDataRPCOps> {

    override val protocolVersion: Int = 10

    override val priority: Int = 1100

    override fun getVersion(nodeServicesContext: NodeInitialContext) = 1

    override val targetInterface: Class<AuditDataRPCOps> = AuditDataRPCOps::class.java

    private lateinit var database: CordaPersistence

    /**
     * These header names follow the same order as the row lists built from each entity. JSON zips
     * the names with the values, so both lists must change together.
     */
    private val columns = listOf("timestamp", "callId", "eventType", "username", "namespace", "action", "details", "permitted")

    override fun collectRPCAuditData(format: AuditDataRPCOps.Format, username: String?, action: String?, startTime: Instant?, endTime: Instant?): String {
        // Each non-null filter becomes a JPQL condition paired with its value, and null filters
        // are dropped. The parameter name is the text after the colon, so "e.username = :username"
        // binds "username".
        val criteria = listOfNotNull(
            username?.let { "e.username = :username" to it },
            action?.let { "e.action = :action" to it },
            startTime?.let { "e.eventTimestamp >= :startTime" to it },
            endTime?.let { "e.eventTimestamp <= :endTime" to it }
        )
        // For example, a username and a startTime give " WHERE e.username = :username AND
        // e.eventTimestamp >= :startTime". No filters give "". Both time bounds are inclusive.
        val where = if (criteria.isEmpty()) "" else criteria.joinToString(" AND ", " WHERE ") { it.first }
        val rows = database.transaction {
            // Ordering by id as well gives a fixed order to events with equal timestamps.
            entityManager.createQuery("SELECT e FROM ${RpcAuditEntry::class.java.name} e$where ORDER BY e.eventTimestamp, e.id", RpcAuditEntry::class.java)
                .apply { criteria.forEach { (condition, value) -> setParameter(condition.substringAfter(":"), value) } }
                .resultList
                .map { listOf(it.eventTimestamp.toString(), it.callId, it.eventType, it.username, it.namespace, it.action, it.details, it.permitted) }
        }
        return when (format) {
            // The header row goes first, and every field, headers included, passes through
            // csvField.
            AuditDataRPCOps.Format.CSV -> (listOf(columns) + rows).joinToString("\n") { row -> row.joinToString(",") { csvField(it) } }
            // Produces a JSON array with one object per row; no rows give "[]".
            AuditDataRPCOps.Format.JSON -> rows.joinToString(",\n", "[", "]") { row ->
                columns.zip(row).joinToString(", ", "{", "}") { (name, value) -> "${jsonValue(name)}: ${jsonValue(value)}" }
            }
        }
    }

    /**
     * The comparison is strict, so a row stamped exactly at before is kept.
     */
    override fun clearRPCAuditDataBefore(before: Instant) {
        database.transaction {
            entityManager.createQuery("DELETE FROM ${RpcAuditEntry::class.java.name} e WHERE e.eventTimestamp < :before")
                .setParameter("before", before)
                .executeUpdate()
        }
    }

    private fun csvField(value: Any?): String {
        val text = value?.toString() ?: ""
        // A field containing a comma, quote or line break is quoted, with inner quotes doubled.
        // For example, a"b becomes "a""b", while plain text and null (written as an empty field)
        // are left bare.
        return if (text.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) "\"${text.replace("\"", "\"\"")}\"" else text
    }

    /**
     * Null becomes the literal null and booleans stay unquoted. Everything else, timestamps
     * included, becomes a quoted string.
     */
    private fun jsonValue(value: Any?): String = when (value) {
        null -> "null"
        is Boolean -> value.toString()
        else -> value.toString().fold(StringBuilder("\"")) { json, c ->
            when {
                c == '"' || c == '\\' -> json.append('\\').append(c)
                c < ' ' -> json.append("\\u%04x".format(c.code))
                else -> json.append(c)
            }
        }.append('"').toString()
    }

    override fun update(nodeLifecycleEvent: NodeLifecycleEvent) = when (nodeLifecycleEvent) {
        is NodeLifecycleEvent.AfterNodeStart<*> -> {
            Try.on {
                val nodeServicesContext = nodeLifecycleEvent.nodeServicesContext
                // The cast fails for any other context type, and database then stays unset.
                nodeServicesContext as ExtendedNodeServicesContext
                database = nodeServicesContext.database
                "${AuditDataRPCOpsImpl::class.java} successfully processed $nodeLifecycleEvent"
            }
        }
        else -> super.update(nodeLifecycleEvent)
    }
}

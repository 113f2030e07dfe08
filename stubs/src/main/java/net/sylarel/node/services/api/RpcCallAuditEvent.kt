// Stands in for the platform's RPC audit event.
package net.sylarel.node.services.api

import java.time.Instant

data class RpcCallAuditEvent(
    val eventTimestamp: Instant,
    val callId: String?,
    val eventType: String,
    val context: Map<String, String>,
    val isPermitted: Boolean,
    val details: String? = null
)

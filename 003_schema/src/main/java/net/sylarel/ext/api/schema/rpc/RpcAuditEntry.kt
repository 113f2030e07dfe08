/*
 * Maps one RPC audit row to the node_rpc_audit table. The table is indexed on event_time because
 * reads filter and sort by time. The id is left null and is generated on persist.
 */
package net.sylarel.ext.api.schema.rpc

import java.time.Instant
import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.Index
import javax.persistence.Lob
import javax.persistence.Table

/**
 * One RPC audit event: a login, a call or a disconnect.
 */
@Entity
@Table(name = "node_rpc_audit", indexes = [
    Index(columnList = "event_time", name = "node_rpc_audit_time_idx")
])
class RpcAuditEntry(
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    var id: Long?,

    @Column(name = "event_time", nullable = false)
    var eventTimestamp: Instant,

    @Column(name = "call_id", nullable = true)
    var callId: String?,

    @Column(name = "event_type", nullable = false)
    var eventType: String,

    @Column(name = "username", nullable = false)
    var username: String,

    @Column(name = "namespace", nullable = false)
    var namespace: String,

    @Column(name = "action", nullable = false)
    var action: String,

    @Lob
    @Column(name = "details", nullable = true)
    var details: String?,

    @Column(name = "permitted", nullable = false)
    var permitted: Boolean
) {
    /**
     * JPA needs a no-argument constructor to build entities it loads. These placeholder values are
     * overwritten from the row.
     */
    constructor() : this(null, Instant.EPOCH, null, "", "", "", "", null, false)
}

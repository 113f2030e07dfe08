// Stands in for the platform's checkpoint storage: the checkpoint table and its flow metadata.
package net.sylarel.node.services.persistence

import net.sylarel.node.services.statemachine.Checkpoint
import java.time.Instant
import javax.persistence.CascadeType
import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.FetchType
import javax.persistence.Id
import javax.persistence.JoinColumn
import javax.persistence.OneToOne
import javax.persistence.Table

object DBCheckpointStorage {

    enum class StartReason { RPC, SERVICE, SCHEDULED, INITIATED }

    /**
     * This entity maps only status, compatibility, progress step, metadata and timestamp; the
     * platform's checkpoint row also links the serialised checkpoint blob, the flow result and
     * exception details, none of which this stub has.
     */
    @Entity
    @Table(name = "node_checkpoints")
    class DBFlowCheckpoint(
        @Id
        @Column(name = "flow_id", nullable = false)
        var flowId: String,

        @Column(name = "status", nullable = false)
        var status: Checkpoint.FlowStatus,

        @Column(name = "compatible", nullable = false)
        var compatible: Boolean,

        @Column(name = "progress_step", nullable = true)
        var progressStep: String?,

        @OneToOne(fetch = FetchType.EAGER, cascade = [CascadeType.ALL])
        @JoinColumn(name = "flow_id", referencedColumnName = "flow_id", insertable = false, updatable = false)
        var flowMetadata: DBFlowMetadata,

        @Column(name = "timestamp", nullable = false)
        var checkpointInstant: Instant
    )

    @Entity
    @Table(name = "node_flow_metadata")
    class DBFlowMetadata(
        @Id
        @Column(name = "flow_id", nullable = false)
        var flowId: String,

        @Column(name = "flow_name", nullable = false)
        var flowName: String,

        @Column(name = "cordapp_name", nullable = false)
        var launchingCordapp: String,

        @Column(name = "platform_version", nullable = false)
        var platformVersion: Int,

        @Column(name = "start_type", nullable = false)
        var startType: StartReason,

        @Column(name = "started_by", nullable = false)
        var startedBy: String,

        @Column(name = "user_suppplied_identifier", nullable = true)
        var userSuppliedIdentifier: String?,

        @Column(name = "invocation_time", nullable = false)
        var startInstant: Instant
    )

    val mappedTypes = listOf(DBFlowCheckpoint::class.java, DBFlowMetadata::class.java)
}

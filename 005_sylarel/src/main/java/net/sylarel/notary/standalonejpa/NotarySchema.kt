/*
 * Defines how the notary stores state refs and the JPA entities for committed states, committed
 * transactions and every spend attempt, all registered together as version 1 of the notary schema.
 * The encoded form "txhash:index" is both the key of a committed state and the indexed column that
 * audit queries filter spend attempts on. Also defines the settings type for the database
 * monitoring agent.
 */
package net.sylarel.notary.standalonejpa

import net.sylarel.core.contracts.StateRef
import net.sylarel.core.schemas.MappedSchema
import java.time.Duration
import java.time.Instant
import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.Index
import javax.persistence.NamedQuery
import javax.persistence.Table

/** The form in which a state ref is stored: "txhash:index". */
fun StateRef.encodeStateRef(): String = "$txhash:$index"

/** A state the notary has committed as spent, keyed by its encoded state ref. */
@Entity
@Table(name = "notary_committed_states")
@NamedQuery(name = "CommittedState.select", query = "SELECT s FROM CommittedState s WHERE s.id IN :ids")
class CommittedState(
    @Id
    @Column(name = "state_ref", nullable = false)
    var id: String,

    @Column(name = "consuming_transaction_id", nullable = false)
    var consumingTxHash: String
)

/** A transaction the notary has committed. */
@Entity
@Table(name = "notary_committed_transactions")
class CommittedTransaction(
    @Id
    @Column(name = "transaction_id", nullable = false)
    var transactionId: String
)

/** One request to spend a state, successful or not. */
@Entity
@Table(name = "notary_spend_history", indexes = [Index(columnList = "state_ref", name = "notary_spend_history_state_idx")])
class SpendAttempt(
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    var id: Long?,

    @Column(name = "state_ref", nullable = false)
    var stateRef: String,

    @Column(name = "consuming_transaction_id", nullable = false)
    var consumingTxId: String,

    @Column(name = "requesting_party", nullable = false)
    var requestingParty: String,

    @Column(name = "request_timestamp", nullable = false)
    var requestTimestamp: Instant,

    @Column(name = "success", nullable = false)
    var success: Boolean
)

/**
 * Settings for the database monitoring agent: a read batch size, a batch timeout in milliseconds,
 * a sample rate, and the delay before the data is checked.
 */
data class DBMonitoringAgentConfig(val readBatchSize: Int, val batchTimeoutMs: Long, val sampleRate: Double, val dataCheckDelay: Duration)

object NotarySchema

/**
 * The schema lists all three entities, so any persistence set up with NotarySchemaV1 maps the
 * committed state, committed transaction and spend history tables together.
 */
object NotarySchemaV1 : MappedSchema(NotarySchema.javaClass, 1, listOf(CommittedState::class.java, CommittedTransaction::class.java, SpendAttempt::class.java))

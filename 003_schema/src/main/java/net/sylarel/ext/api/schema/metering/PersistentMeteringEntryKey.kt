/*
 * Composite key of a metering entry over five columns: timestamp, signing identity, transaction
 * type, CorDapp stack hash and command hash. As a data class it gets equals and hashCode over all
 * five, and it is Serializable, both of which JPA expects of an embedded id.
 */
package net.sylarel.ext.api.schema.metering

import java.io.Serializable
import java.time.Instant

import javax.persistence.Column
import javax.persistence.Embeddable

import net.sylarel.core.crypto.SecureHash
import net.sylarel.nodeapi.internal.KeyOwningIdentity

/**
 * This encapsulates columns that form a composite key.
 */
@Embeddable
data class PersistentMeteringEntryKey(
    @Column(name = "timestamp", nullable = false)
    var timestamp: Instant,

    @Column(name = "signing_id", nullable = false)
    var signingId: KeyOwningIdentity,

    @Column(name = "transaction_type", nullable = false)
    var transactionType: TransactionType,

    /**
     * Hash of the CorDapp stack identifier.
     * */
    @Column(name = "cordapp_stack_id", nullable = false)
    var cordappStackIdentifier: SecureHash,

    /**
     * Hash of the command identifier.
     * */
    @Column(name = "command_id", nullable = false)
    var commandIdentifier: SecureHash

) : Serializable {
    /**
     * No-arg calls stamp the current time.
     */
    constructor() : this(Instant.now(), KeyOwningIdentity.UnmappedIdentity, TransactionType.UNKNOWN, SecureHash.zeroHash, SecureHash.zeroHash)
}

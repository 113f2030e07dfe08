/*
 * Maps one row per CorDapp hash with name, vendor and version, plus a child table of signing key
 * hashes joined back on cordapp_hash. The id is the PersistentCordappHash embeddable, so callers
 * may build an entity from a raw SecureHash through the secondary constructor, which wraps it.
 */
package net.sylarel.ext.api.schema.metering

import javax.persistence.CollectionTable
import javax.persistence.Column
import javax.persistence.ElementCollection
import javax.persistence.EmbeddedId
import javax.persistence.Entity
import javax.persistence.FetchType
import javax.persistence.ForeignKey
import javax.persistence.Index
import javax.persistence.JoinColumn
import javax.persistence.Table

import net.sylarel.core.crypto.SecureHash

@Entity // Hibernate entity class
@Table(name = "node_cordapp_metadata", indexes = [
    Index(columnList = "cordapp_hash", name = "cordapp_hash_idx")
]) // Index
/**
 * Signing keys load eagerly, so the list is filled whenever the entity is read.
 */
class PersistentCordappMetadata(
    @EmbeddedId
    var cordappKey: PersistentCordappHash,

    @Column(name = "name", nullable = false)
    var name: String,

    @ElementCollection(fetch = FetchType.EAGER)
    @Column(name = "signing_key_hash", nullable = false)
    @CollectionTable(
        name = "node_cordapp_signers",
        joinColumns = [JoinColumn(name = "cordapp_hash", referencedColumnName = "cordapp_hash")],
        foreignKey = ForeignKey(name = "FK__signers__cordapps")
    )
    var signingKeys: List<String>,

    @Column(name = "vendor", nullable = false)
    var vendor: String,

    @Column(name = "version", nullable = false)
    var version: String
) {
    constructor(cordappHash: SecureHash, name: String, signingKeys: List<String>, vendor: String, version: String)
            : this(PersistentCordappHash(cordappHash), name, signingKeys, vendor, version)

    /**
     * No-arg constructor JPA needs to instantiate the entity before filling it from a row.
     */
    constructor() : this(
        PersistentCordappHash(),
        "UNKNOWN",
        emptyList(),
        "UNKNOWN",
        "UNKNOWN"
    )
}

/*
 * Embeddable, serializable wrapper that lets an entity use the cordapp_hash column as its embedded
 * id.
 */
package net.sylarel.ext.api.schema.metering

import java.io.Serializable

import javax.persistence.Column
import javax.persistence.Embeddable

import net.sylarel.core.crypto.SecureHash

@Embeddable
data class PersistentCordappHash(

    @Column(name = "cordapp_hash", nullable = false)
    var cordappHash: SecureHash
) : Serializable {
    constructor() : this(SecureHash.zeroHash)
}

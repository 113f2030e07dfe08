/*
 * Maps rows linking a stack hash to a CorDapp hash at an integer position; the stack_hash index
 * lets all rows for one stack be found together.
 */
package net.sylarel.ext.api.schema.metering

import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.Index
import javax.persistence.Table

import net.sylarel.core.crypto.SecureHash

@Entity /*Hibernate entity class */
@Table(name = "node_metering_cordapps", indexes = [
    Index(columnList = "stack_hash", name = "node_metering_cordapps_id_idx")
])
class PersistentCordappStackEntry(

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO) /*Hibernate auto increment ID*/
    var id: Long?,

    @Column(name = "stack_hash", nullable = false)
    var stackHash: SecureHash,

    @Column(name = "cordapp_hash", nullable = false)
    var cordappHash: SecureHash,

    @Column(name = "position", nullable = false)
    var position: Int
) {
    /**
     * JPA requires this no-arg constructor; the id stays null so the AUTO strategy assigns it on
     * persist.
     */
    constructor() : this(null, SecureHash.zeroHash, SecureHash.zeroHash, 0)

}

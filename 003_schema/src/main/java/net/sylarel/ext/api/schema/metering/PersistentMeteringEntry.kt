package net.sylarel.ext.api.schema.metering

import javax.persistence.Column
import javax.persistence.EmbeddedId
import javax.persistence.Entity
import javax.persistence.Index
import javax.persistence.Table

@Entity // Hibernate entity class
@Table(name = "node_metering_data", indexes = [
    Index(columnList = "timestamp,cordapp_stack_id", name = "node_metering_data_idx")
]) // Index
/**
 * Counts transactions per composite key; the index supports lookups by timestamp and CorDapp
 * stack.
 */
class PersistentMeteringEntry(

    /**
     * Compound key consisting of multiple columns.
     * */
    @EmbeddedId
    var entryId: PersistentMeteringEntryKey,

    /**
     * Number of transactions counted for this entry.
     * */
    @Column(name = "count", nullable = false)
    var count: Long,

    /**
     * Whether the row has already been collected.
     * */
    @Column(name = "is_collected", nullable = false)
    var isCollected: Boolean,

    @Column(name = "version", nullable = false)
    var version: Int
) {

    /**
     * Written out because this is not a data class and has no generated toString.
     */
    override fun toString(): String {
        return "PersistentMeteringEntry(entryId=$entryId, count=$count, isCollected=$isCollected, version=$version)"
    }

    /**
     * No-arg constructor for Hibernate.
     */
    constructor() : this(PersistentMeteringEntryKey(), 0L, false, 0)
}

package net.sylarel.ext.api.schema.metering

import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.Index
import javax.persistence.Table

import net.sylarel.core.crypto.SecureHash

/**
 * Column width for command_class; longer class names do not fit the column.
 */
const val COMMAND_CLASS_LENGTH = 255

/**
 * The command_hash index is not unique, so the same hash may appear on several rows.
 */
@Entity // Hibernate entity class
@Table(name = "node_metering_commands", indexes = [
    Index(columnList = "command_hash", name = "node_metering_commands_id_idx")
]) // Index
class PersistentCommand(

    /**
     * Use the auto-generated id as the primary key
     * */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO) // Hibernate auto increment ID
    var id: Long?,

    /**
     * Hash identifying the command.
     * */
    @Column(name = "command_hash", nullable = false)
    var commandHash: SecureHash,

    /**
     * Name of the command class, limited to COMMAND_CLASS_LENGTH characters.
     * */
    @Column(name = "command_class", nullable = false, length = COMMAND_CLASS_LENGTH)
    var commandClass: String
) {
    /**
     * No-arg constructor for Hibernate; the zero hash and empty class name are replaced on load.
     */
    constructor() : this(null, SecureHash.zeroHash, "")
}

// Stands in for the platform's ServiceHub: the node services the parts call, over the node's database.
package net.sylarel.core.node

import net.sylarel.nodeapi.internal.persistence.CordaPersistence
import javax.persistence.EntityManager

interface ServiceHub {
    val myInfo: String

    /** Runs [block] with an entity manager of the node's database, in a transaction. */
    fun <T> withEntityManager(block: EntityManager.() -> T): T
}

class DatabaseServiceHub(override val myInfo: String, private val database: CordaPersistence) : ServiceHub {
    override fun <T> withEntityManager(block: EntityManager.() -> T): T = database.transaction { entityManager.block() }
}

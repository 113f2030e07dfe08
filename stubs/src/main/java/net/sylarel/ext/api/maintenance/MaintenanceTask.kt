// Stands in for the platform's extension point of maintenance tasks, found through ServiceLoader.
package net.sylarel.ext.api.maintenance

import com.typesafe.config.Config
import net.sylarel.node.CordaClock
import net.sylarel.nodeapi.internal.persistence.CordaPersistence

interface MaintenanceTask {
    val taskName: String
    /** Lower runs first. */
    val taskPriority: Int
    /** The section of `enterpriseConfiguration.maintenanceMode` the task reads; empty for the whole section. */
    val configSubSectionName: String
    /** Throws when [config] is not valid for this task. */
    fun validateConfiguration(config: Config)
    fun runTask(config: Config, database: CordaPersistence, clock: CordaClock)
}

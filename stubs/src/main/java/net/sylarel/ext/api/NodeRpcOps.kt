// Stands in for the platform's extension API of node-side RPC operations, loaded through ServiceLoader.
package net.sylarel.ext.api

import com.typesafe.config.Config
import net.sylarel.core.messaging.RPCOps
import net.sylarel.core.utilities.Try
import net.sylarel.ext.api.flow.StateMachineOperations
import net.sylarel.nodeapi.internal.lifecycle.NodeInitialContext
import net.sylarel.nodeapi.internal.lifecycle.NodeLifecycleEvent
import net.sylarel.nodeapi.internal.persistence.CordaPersistence
import java.nio.file.Path

interface NodeRpcOps<T : RPCOps> {
    /** The RPC interface these operations serve. */
    val targetInterface: Class<T>
    val priority: Int
    fun getVersion(nodeServicesContext: NodeInitialContext): Int

    /** Handles a lifecycle event; by default none needs handling. */
    fun update(nodeLifecycleEvent: NodeLifecycleEvent): Try<String> = Try.on { "${javaClass.name} ignored $nodeLifecycleEvent" }
}

/** The node's services, as handed to plug-ins with AfterNodeStart. */
interface ExtendedNodeServicesContext : NodeInitialContext {
    val stateMachineOperations: StateMachineOperations
    val database: CordaPersistence
    val configuration: Config
    val baseDirectory: Path
}

// Stands in for the platform's flow manager RPC interface.
package net.sylarel.core.internal.messaging

import net.sylarel.core.messaging.RPCOps

interface FlowManagerRPCOps : RPCOps {
    fun debugCheckpoints()
}

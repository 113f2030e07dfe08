// Stands in for the platform's base of RPC interfaces.
package net.sylarel.core.messaging

interface RPCOps {
    val protocolVersion: Int
}

// Stands in for the platform's RPC wire messages.
package net.sylarel.nodeapi

object RPCApi {
    sealed class ClientToServer {
        data class RpcRequest(val clientAddress: String, val id: String, val methodName: String, val arguments: List<Any?>) : ClientToServer()
    }
}

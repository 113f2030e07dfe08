/*
 * Builds audit events for RPC logins, disconnects and method calls, each stamped with the current
 * time and event type "RpcCall". Login and disconnect take the username from the client address,
 * leave namespace and parameters empty and are marked permitted. Calls go through
 * extractAuditInfo, which turns the method, request name and arguments into an action, a
 * namespace, argument text and a permission verdict from the auth context. rpcCall then adds the
 * principal and invocation id.
 */
package net.sylarel.node.services.rpc

import java.lang.reflect.Method
import java.time.Instant
import net.sylarel.ext.api.rpc.proxies.RpcAuthHelper
import net.sylarel.ext.internal.rpc.security.RpcAuthContext
import net.sylarel.node.services.api.RpcCallAuditEvent
import net.sylarel.nodeapi.RPCApi.ClientToServer.RpcRequest

class RpcAuditDataUtils {

    /**
     * rpcCall destructures this by position, so field order matters; arguments is null for flow
     * starts.
     */
    data class Result(
        val action: String,
        val namespace: String,
        val arguments: String?,
        val isPermitted: Boolean
    )

    companion object {

        /**
         * This is a case-sensitive prefix test, so any name beginning with "startFlow", such as
         * "startFlowX", also counts as a flow start.
         */
        private fun String.isStartFlow(): Boolean {
            return startsWith("startFlow", false) || startsWith("startTrackedFlow", false)
        }

        // Captures the interface part of "<interface>#<method>"
        private val interfaceRegex = """([\w .]*)#.*""".toRegex()
        // Captures the username from client addresses of the form "rpc.client.<username>.<suffix>"
        private val usernameRegex = """^rpc\.client\.(.*)\..*$""".toRegex()

        fun rpcLogin(clientAddress: String): RpcCallAuditEvent {
            return RpcCallAuditEvent(
                eventTimestamp = Instant.now(),
                callId = null,
                eventType = "RpcCall",
                context = mapOf(
                    "username" to extractUsername(clientAddress),
                    "namespace" to "",
                    "action" to "RpcLogin",
                    "parameters" to ""
                ),
                isPermitted = true
            )
        }

        fun rpcDisconnect(clientAddress: String): RpcCallAuditEvent {
            return RpcCallAuditEvent(
                eventTimestamp = Instant.now(),
                callId = null,
                eventType = "RpcCall",
                context = mapOf(
                    "username" to extractUsername(clientAddress),
                    "namespace" to "",
                    "action" to "RpcDisconnect",
                    "parameters" to ""
                ),
                isPermitted = true
            )
        }

        /**
         * Here the username comes from the context's principal, and the argument text goes into
         * details rather than the context map.
         */
        fun rpcCall(context: RpcAuthContext, method: Method?, clientToServer: RpcRequest, arguments: List<Any?>): RpcCallAuditEvent {
            val (action, namespace, parameters, isPermitted) = extractAuditInfo(context, clientToServer, method, arguments)

            return RpcCallAuditEvent(
                eventTimestamp = Instant.now(),
                callId = context.invocation,
                eventType = "RpcCall",
                context = mapOf(
                    "username" to context.principal,
                    "namespace" to namespace,
                    "action" to action
                ),
                isPermitted = isPermitted,
                details = parameters
            )
        }

        /**
         * The greedy group runs to the last dot, so "rpc.client.ops.a.1" yields "ops.a"; addresses
         * that do not match give "Unknown".
         */
        private fun extractUsername(clientAddress: String): String {
            val usernameMatch = usernameRegex.find(clientAddress)
            return usernameMatch?.groupValues?.get(1) ?: "Unknown"
        }

        @Suppress("DEPRECATION")
        private fun extractAuditInfo(context: RpcAuthContext, clientToServer: RpcRequest, method: Method?, arguments: List<Any?>): Result =
            (if (method != null) RpcAuthHelper.methodFullName(method) else "Unknown method").let { methodName ->
                val namespace = interfaceRegex.matchEntire(methodName)?.run {
                    groupValues[1]
                } ?: ""

                // The request's method name picks the branch, not the resolved Method, so this
                // check still applies when method is null.
                if (clientToServer.methodName.isStartFlow()) {
                    // The first argument is expected to be the flow class; any other value, or none, is
                    // logged as "Unknown Flow".
                    val flowName = arguments.firstOrNull()
                        .let { it as? Class<*> }
                        ?.name
                        ?: "Unknown Flow"

                    // Flow starts log no arguments, and permission is checked against both the
                    // method name and the flow class name.
                    Result("$methodName $flowName", namespace, null, context.isPermitted(methodName, flowName))
                } else {
                    // Each argument is rendered with its toString and joined with ", "; an empty
                    // list gives "".
                    val strippedArgs = arguments.joinToString { "$it" }

                    Result(methodName, namespace, strippedArgs, context.isPermitted(methodName))
                }
            }
    }
}

package net.sylarel.node

import net.sylarel.client.rpc.internal.security.RpcPermissionGroup
import net.sylarel.core.messaging.RPCOps
import net.sylarel.ext.api.rpc.proxies.RpcAuthHelper
import net.sylarel.ext.internal.rpc.security.RpcAuthContext
import net.sylarel.node.services.rpc.RpcAuditDataUtils
import net.sylarel.nodeapi.RPCApi
import java.io.Closeable
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.UUID

/**
 * An RPC connection to a node in the same process, standing in for the RPC transport: login, every
 * call and the disconnect are audited, and a call the user is not permitted is refused.
 * A permission is "ALL", a method's full name ("interface#method") or a permission group.
 */
class InProcessRpcConnection(private val node: Node, private val username: String, private val permissions: Set<String>) : Closeable {
    private val clientAddress = "rpc.client.$username.${UUID.randomUUID()}"

    init {
        node.audit(RpcAuditDataUtils.rpcLogin(clientAddress))
    }

    /** A proxy for [type], calling the node's operations for it. */
    fun <T : RPCOps> proxy(type: Class<T>): T {
        val target = node.rpcOps[type] ?: throw IllegalArgumentException("The node serves no ${type.name}")
        val granted = permissions + type.methods
            .filter { method -> method.getAnnotation(RpcPermissionGroup::class.java)?.groupNames?.any { it in permissions } == true }
            .map { RpcAuthHelper.methodFullName(it) }
        return type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            val arguments = args?.toList() ?: emptyList()
            if (method.declaringClass == Any::class.java) return@newProxyInstance method.invoke(target, *arguments.toTypedArray())
            val callId = UUID.randomUUID().toString()
            val context = RpcAuthContext(username, callId, granted)
            val event = RpcAuditDataUtils.rpcCall(context, method, RPCApi.ClientToServer.RpcRequest(clientAddress, callId, method.name, arguments), arguments)
            node.audit(event)
            if (!event.isPermitted) throw PermissionException("User $username is not permitted to call ${RpcAuthHelper.methodFullName(method)}")
            try {
                method.invoke(target, *arguments.toTypedArray())
            } catch (e: InvocationTargetException) {
                throw e.targetException
            }
        })
    }

    override fun close() {
        node.audit(RpcAuditDataUtils.rpcDisconnect(clientAddress))
    }
}

class PermissionException(message: String) : SecurityException(message)

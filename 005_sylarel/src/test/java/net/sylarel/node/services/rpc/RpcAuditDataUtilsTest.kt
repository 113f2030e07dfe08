/*
 * Tests how RPC audit events are built. Login and disconnect events take the username from a
 * client address such as rpc.client.alice.42, and give "Unknown" for an address not in that form.
 * A flow start records the flow class in its action and no arguments. Any other call records its
 * arguments as details, and permission is decided by the caller's permission set.
 */
package net.sylarel.node.services.rpc

import net.sylarel.ext.internal.rpc.security.RpcAuthContext
import net.sylarel.nodeapi.RPCApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Exists only to supply the Method objects passed to rpcCall below.
 */
interface Ops {
    fun startFlowDynamic(flow: Class<*>, vararg args: Any?)
    fun payments(from: String, count: Int?)
}

class RpcAuditDataUtilsTest {
    private val startFlow = Ops::class.java.methods.single { it.name == "startFlowDynamic" }
    private val payments = Ops::class.java.methods.single { it.name == "payments" }
    private val opsName = Ops::class.java.name

    @Test
    fun `login and disconnect take the username from the client address`() {
        assertEquals("alice", RpcAuditDataUtils.rpcLogin("rpc.client.alice.42").context["username"])
        assertEquals("RpcDisconnect", RpcAuditDataUtils.rpcDisconnect("rpc.client.alice.42").context["action"])
        assertEquals("Unknown", RpcAuditDataUtils.rpcLogin("elsewhere").context["username"])
    }

    @Test
    fun `a flow start is recorded with its flow class and no arguments`() {
        // The permission set holds exactly the action, including the flow class, so the call is
        // permitted. The "secret" argument must not appear in the details.
        val context = RpcAuthContext("alice", "call-1", setOf("$opsName#startFlowDynamic java.lang.String"))
        val event = RpcAuditDataUtils.rpcCall(context, startFlow, request("startFlowDynamic"), listOf(String::class.java, "secret"))
        assertEquals("$opsName#startFlowDynamic java.lang.String", event.context["action"])
        assertEquals(opsName, event.context["namespace"])
        assertEquals("call-1", event.callId)
        assertNull(event.details)
        assertTrue(event.isPermitted)
    }

    @Test
    fun `other calls are recorded with their arguments and the permission check's answer`() {
        // Bob's permissions name only #other, so payments is not permitted. The arguments are
        // joined with ", ", and null is written as "null".
        val event = RpcAuditDataUtils.rpcCall(RpcAuthContext("bob", "call-2", setOf("$opsName#other")), payments, request("payments"), listOf("x", null))
        assertEquals("$opsName#payments", event.context["action"])
        assertEquals("x, null", event.details)
        assertFalse(event.isPermitted)
    }

    private fun request(method: String) = RPCApi.ClientToServer.RpcRequest("rpc.client.alice.42", "1", method, emptyList())
}

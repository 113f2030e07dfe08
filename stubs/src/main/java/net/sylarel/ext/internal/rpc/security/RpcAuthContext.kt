// Stands in for the platform's authenticated RPC call context.
package net.sylarel.ext.internal.rpc.security

/** The user of one RPC call, the call's id, and the method names the user may call ("ALL" for any). */
class RpcAuthContext(val principal: String, val invocation: String?, private val permissions: Set<String>) {
    /** Whether [methodName] may be called; with [targets], "method target" names a permission too. */
    fun isPermitted(methodName: String, vararg targets: String): Boolean =
        "ALL" in permissions || methodName in permissions || targets.any { "$methodName $it" in permissions }
}

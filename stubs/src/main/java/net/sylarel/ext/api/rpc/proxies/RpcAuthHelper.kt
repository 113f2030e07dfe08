// Stands in for the platform's RPC permission naming.
package net.sylarel.ext.api.rpc.proxies

import java.lang.reflect.Method

object RpcAuthHelper {
    /** "interface#method", the name a permission gives a method. */
    fun methodFullName(method: Method): String = "${method.declaringClass.name}#${method.name}"
}

/*
 * Predicate that keeps the client-ID entries the given user is permitted to see, or every entry
 * when isAdmin is true.
 */
package net.sylarel.node.services.statemachine

import java.security.Principal

private class PermittedOrAdminFilter(private val isAdmin: Boolean,
                                     private val user: Principal
) : (Map.Entry<String, FlowWithClientIdStatus>) -> Boolean {
    override fun invoke(entry: Map.Entry<String, FlowWithClientIdStatus>): Boolean {
        return entry.value.isPermitted(user) || isAdmin
    }
}

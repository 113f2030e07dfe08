/*
 * Predicate that keeps client-ID entries whose status is Removed and rejects every other status.
 */
package net.sylarel.node.services.statemachine

private object IsRemovedStatus : (Map.Entry<String, FlowWithClientIdStatus>) -> Boolean {
    override fun invoke(entry: Map.Entry<String, FlowWithClientIdStatus>): Boolean {
        return entry.value is FlowWithClientIdStatus.Removed
    }
}

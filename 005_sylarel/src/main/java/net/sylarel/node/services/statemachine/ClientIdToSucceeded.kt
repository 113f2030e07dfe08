/*
 * Pairs a client ID with the succeeded flag of its Removed status; any other status fails the
 * cast.
 */
package net.sylarel.node.services.statemachine

private object ClientIdToSucceeded : (Map.Entry<String, FlowWithClientIdStatus>) -> Pair<String, Boolean> {
    override fun invoke(entry: Map.Entry<String, FlowWithClientIdStatus>): Pair<String, Boolean> = entry.key to (entry.value as FlowWithClientIdStatus.Removed).succeeded
}

package net.sylarel.node.services.statemachine

/**
 * Selects entries whose flow status is Removed.
 */
private object IsRemovedStatus : (Map.Entry<String, FlowWithClientIdStatus>) -> Boolean {
    override fun invoke(it: Map.Entry<String, FlowWithClientIdStatus>): Boolean {
        val status = it.value
        return status is FlowWithClientIdStatus.Removed
    }
}

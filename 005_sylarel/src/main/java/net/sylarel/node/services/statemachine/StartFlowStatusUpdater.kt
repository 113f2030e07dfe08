/*
 * Remapper that adds an Active status for a client ID only when none exists, and reports which
 * case happened through two out references. If a status already exists, it is kept and also copied
 * into existingStatus. Otherwise newFuture receives a fresh open future, and the new Active status
 * holds that same future. Exactly one of the two references is set on each call.
 */
package net.sylarel.node.services.statemachine

import java.util.function.BiFunction
import kotlin.jvm.internal.Ref
import net.sylarel.core.internal.concurrent.OpenFuture
import net.sylarel.core.internal.concurrent.openFuture

private class StartFlowStatusUpdater(
    private val startFlowAction: StartFlowAction,
    private val clientId: String,
    private val existingStatus: Ref.ObjectRef<FlowWithClientIdStatus?>,
    private val newFuture: Ref.ObjectRef<OpenFuture<Any?>?>
) : BiFunction<String, FlowWithClientIdStatus?, FlowWithClientIdStatus?> {
    override fun apply(t: String, status: FlowWithClientIdStatus?): FlowWithClientIdStatus? {
        return if (status != null) {
            existingStatus.element = status
            status
        } else {
            // No status yet for this client ID: register the flow as active with a fresh future.
            newFuture.element = openFuture()
            FlowWithClientIdStatus.Active(startFlowAction.flowId, startFlowAction.context.principal(), newFuture.element!!)
        }
    }
}

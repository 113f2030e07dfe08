// Stands in for the platform's flow run id.
package net.sylarel.core.flows

import java.util.UUID

data class StateMachineRunId(val uuid: UUID) {
    override fun toString() = "[$uuid]"
}

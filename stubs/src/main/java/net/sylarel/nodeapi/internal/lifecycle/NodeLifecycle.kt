// Stands in for the platform's node lifecycle types.
package net.sylarel.nodeapi.internal.lifecycle

/** What the node offers a plug-in before it starts. */
interface NodeInitialContext

sealed class NodeLifecycleEvent {
    /** Sent once the node has started, with the node's services. */
    class AfterNodeStart<out T>(val nodeServicesContext: T) : NodeLifecycleEvent() {
        override fun toString() = "AfterNodeStart"
    }
}

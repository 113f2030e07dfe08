/*
 * Pairs the metering persistence strategy with a queue length setting.
 */
package net.sylarel.node.metering.impl

internal data class NodeMeteringSettings(
    val persistenceStrategy: NodeMeteringDataStrategy,
    val queueLength: Int
)

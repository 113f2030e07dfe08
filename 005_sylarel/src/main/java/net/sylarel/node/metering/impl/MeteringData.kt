package net.sylarel.node.metering.impl

/** One metering event. */
class MeteringData

/** How metering data is persisted. */
interface NodeMeteringDataStrategy

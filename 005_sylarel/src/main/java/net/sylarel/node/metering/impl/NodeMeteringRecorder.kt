package net.sylarel.node.metering.impl

/** Prefix to all metering related metrics */
const val METERING_METRIC_PREFIX = "Metering"

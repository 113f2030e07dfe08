package net.sylarel.client.rpc.internal.security

/**
 * Predefined permission groups for available methods
 */
const val READ_ONLY = "READ_ONLY"

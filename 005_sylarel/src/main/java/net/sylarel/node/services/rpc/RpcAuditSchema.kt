package net.sylarel.node.services.rpc

/**
 * Schema family for RPC audit entries.
 */
object RpcAuditSchema

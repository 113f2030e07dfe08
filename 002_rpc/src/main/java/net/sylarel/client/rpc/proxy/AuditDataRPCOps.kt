package net.sylarel.client.rpc.proxy

import java.time.Instant

import net.sylarel.client.rpc.internal.security.READ_ONLY
import net.sylarel.client.rpc.internal.security.RpcPermissionGroup
import net.sylarel.core.messaging.RPCOps
import net.sylarel.core.serialization.CordaSerializable

/**
 * RPC Operations for retrieving and clearing audit data.
 */
interface AuditDataRPCOps : RPCOps {
    /**
     * Retrieves audit data with optional filtering and formatting.
     *
     * @param format The format in which to return the data (CSV or JSON).
     * @param username Optional filter by username.
     * @param action Optional filter by action type.
     * @param startTime Optional start time for the audit period.
     * @param endTime Optional end time for the audit period.
     * @return The audit data in the specified format as a String.
     */
    @RpcPermissionGroup(groupNames = [READ_ONLY])
    fun collectRPCAuditData(
        format: Format = Format.JSON,
        username: String? = null,
        action: String? = null,
        startTime: Instant? = null,
        endTime: Instant? = null
    ): String

    /**
     * Clears audit data recorded before the specified timestamp.
     *
     * @param before All audit data recorded before this instant will be cleared.
     */
    fun clearRPCAuditDataBefore(before: Instant)

    /**
     * Enum representing available formats for audit data.
     */
    @CordaSerializable
    enum class Format { CSV, JSON
    }
}

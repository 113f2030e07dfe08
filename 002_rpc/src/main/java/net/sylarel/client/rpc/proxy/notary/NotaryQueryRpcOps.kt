package net.sylarel.client.rpc.proxy.notary

import java.time.Instant

import net.sylarel.client.rpc.internal.security.READ_ONLY
import net.sylarel.client.rpc.internal.security.RpcPermissionGroup
import net.sylarel.core.contracts.StateRef
import net.sylarel.core.messaging.RPCOps
import net.sylarel.nodeapi.notary.SpentStateQuery

/**
 * Represents the contract for querying notary-related operations via an RPC interface.
 * This interface extends the [RPCOps] interface and requires implementations to provide
 * methods for querying the spend history of states.
 */
interface NotaryQueryRpcOps : RPCOps {
    /**
     * Queries the notary service for information about a specific state reference (with history).
     *
     * @param stateRef The state reference to query (transaction ID and output index position).
     * @param maxResults The maximum number of history items to return.
     * @param successOnly if true, only return successful attempted spends otherwise return all (successful and failed).
     * @param startTime Optional start time of the time range to return history.
     * @param endTime Optional end time of the time range to return history.
     * @param lastTxId Optional transaction Id of the history entry to continue retrieving from (tail, exclusive).
     */
    @RpcPermissionGroup(groupNames = [READ_ONLY])
    fun spentStateAuditQuery(stateRef: StateRef, maxResults: Int, successOnly: Boolean, startTime: Instant?, endTime: Instant?, lastTxId: String?) : SpentStateQuery.Result
}

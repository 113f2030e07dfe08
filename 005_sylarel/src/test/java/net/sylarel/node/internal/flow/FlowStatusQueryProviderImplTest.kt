/*
 * Tests the flow status provider against a fresh in-memory H2 database and a state machine that
 * records suspensions, with a clock fixed at now so that suspension ages are exact. Three flows
 * are set up. Pay started 100 seconds before now and is not suspended. payWaiting started at now
 * and has waited 10 minutes to receive from Alice. failed is FAILED and has waited 10 minutes to
 * send to Alice. The queries mix criteria held in the database (class, state, start time) with
 * criteria known only to the state machine (suspension source, counterparties, duration).
 */
package net.sylarel.node.internal.flow

import net.sylarel.core.flows.StateMachineRunId
import net.sylarel.core.identity.CordaX500Name
import net.sylarel.core.node.DatabaseServiceHub
import net.sylarel.node.NodeCheckpointSchemaV1
import net.sylarel.node.services.persistence.DBCheckpointStorage
import net.sylarel.node.services.statemachine.Checkpoint
import net.sylarel.node.services.statemachine.NodeStateMachine
import net.sylarel.node.services.statemachine.WaitingFlowInfo
import net.sylarel.node.services.statemachine.WaitingSource
import net.sylarel.nodeapi.flow.hospital.FlowState
import net.sylarel.nodeapi.flow.hospital.FlowStatusQuery
import net.sylarel.nodeapi.flow.hospital.FlowStatusQueryV2
import net.sylarel.nodeapi.flow.hospital.FlowTimeWindow
import net.sylarel.nodeapi.flow.hospital.SuspensionSource
import net.sylarel.nodeapi.internal.persistence.CordaPersistence
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.nio.file.Paths
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import java.util.UUID

class FlowStatusQueryProviderImplTest {
    private val now = Instant.parse("2026-01-01T12:00:00Z")
    /**
     * A random database name gives each test instance its own empty database.
     */
    private val database = CordaPersistence("jdbc:h2:mem:${UUID.randomUUID()}", setOf(NodeCheckpointSchemaV1))
    private val stateMachine = NodeStateMachine(database, Paths.get("target"))
    private val provider = FlowStatusQueryProviderImpl(DatabaseServiceHub("node", database), stateMachine, Clock.fixed(now, ZoneOffset.UTC))
    private val alice = CordaX500Name("Alice", "London", "GB")

    /**
     * Every checkpoint carries the progress step "Signing", and its metadata records started as
     * the flow start time.
     */
    private fun checkpoint(flowName: String, status: Checkpoint.FlowStatus, started: Instant = now): StateMachineRunId {
        val id = UUID.randomUUID().toString()
        database.transaction {
            val metadata = DBCheckpointStorage.DBFlowMetadata(id, flowName, "app", 4, DBCheckpointStorage.StartReason.RPC, "admin", null, started)
            entityManager.persist(metadata)
            entityManager.persist(DBCheckpointStorage.DBFlowCheckpoint(id, status, true, "Signing", metadata, now))
        }
        return StateMachineRunId(UUID.fromString(id))
    }

    /**
     * The suspension is recorded at now minus since, so under the fixed clock the flow has been
     * suspended for exactly since.
     */
    private fun waiting(id: StateMachineRunId, source: WaitingSource, since: Duration) =
        stateMachine.flowSuspended(WaitingFlowInfo(id, source, listOf(alice), null, now.minus(since)))

    /**
     * Property initialisers run in declaration order, so the database and state machine above
     * exist before these checkpoints are written.
     */
    private val pay = checkpoint("Pay", Checkpoint.FlowStatus.RUNNABLE, now.minusSeconds(100))
    private val payWaiting = checkpoint("Pay", Checkpoint.FlowStatus.RUNNABLE).also { waiting(it, WaitingSource.RECEIVE, Duration.ofMinutes(10)) }
    private val failed = checkpoint("Issue", Checkpoint.FlowStatus.FAILED).also { waiting(it, WaitingSource.SEND, Duration.ofMinutes(10)) }

    @After
    fun close() = database.close()

    @Test
    fun `counts and status of flows`() {
        // Two Pay flows are runnable and Issue is failed; suspension does not change a flow's
        // counted state.
        assertEquals(mapOf(FlowState.RUNNABLE to 2L, FlowState.FAILED to 1L), provider.getFlowCounts())
        val info = provider.getFlowStatus(payWaiting.uuid.toString())!!
        assertEquals(FlowState.RUNNABLE, info.flowState)
        assertEquals("Signing", info.progressStep!!.label)
        assertEquals(SuspensionSource.RECEIVE, info.suspensionMetadata!!.suspensionSource)
        assertEquals(listOf(alice), info.suspensionMetadata!!.waitingForParties)
        // Pay was never suspended, so it has no suspension metadata.
        assertNull(provider.getFlowStatus(pay.uuid.toString())!!.suspensionMetadata)
        assertNull(provider.getFlowStatus(UUID.randomUUID().toString()))
    }

    @Test
    fun `database, in-memory and combined criteria`() {
        assertEquals(setOf(pay, payWaiting, failed), provider.getFlowsMatching(FlowStatusQuery()).toSet())
        assertEquals(setOf(pay, payWaiting), provider.getFlowsMatching(FlowStatusQuery(flowClass = "Pay")).toSet())
        // An untilTime one second before now keeps only pay, which started 100 seconds earlier;
        // payWaiting started exactly at now.
        assertEquals(listOf(pay), provider.getFlowsMatching(FlowStatusQuery(flowClass = "Pay", flowStart = FlowTimeWindow(untilTime = now.minusSeconds(1)))))
        assertEquals(listOf(failed), provider.getFlowsMatchingV2(FlowStatusQueryV2(suspensionSources = listOf(SuspensionSource.SEND))))
        // Both suspended flows wait on Alice, while pay has no suspension and so no
        // counterparties.
        assertEquals(setOf(payWaiting, failed), provider.getFlowsMatchingV2(FlowStatusQueryV2(counterParties = listOf(alice))).toSet())
        assertEquals(listOf(payWaiting), provider.getFlowsMatchingV2(FlowStatusQueryV2(flowClass = "Pay", counterParties = listOf(alice))))
        // When the class criterion excludes every flow, the counterparty match adds nothing and
        // the result is empty.
        assertEquals(emptyList<StateMachineRunId>(), provider.getFlowsMatchingV2(FlowStatusQueryV2(flowClass = "Nothing", counterParties = listOf(alice))))
    }

    @Test
    fun `a suspension duration keeps only runnable flows suspended that long`() {
        // payWaiting has waited 10 minutes, more than 5. failed has waited as long but is not
        // runnable, so it is excluded.
        assertEquals(listOf(payWaiting), provider.getFlowsMatching(FlowStatusQuery(suspensionDuration = Duration.ofMinutes(5))))
        // No flow has waited 15 minutes, so the result is empty.
        assertEquals(emptyList<StateMachineRunId>(), provider.getFlowsMatching(FlowStatusQuery(suspensionDuration = Duration.ofMinutes(15))))
        // Asking for failed flows with a duration still returns nothing, since the duration keeps
        // only runnable flows.
        assertEquals(emptyList<StateMachineRunId>(),
                provider.getFlowsMatching(FlowStatusQuery(flowState = FlowState.FAILED, suspensionDuration = Duration.ofMinutes(5))))
        // Allowing both states still yields only payWaiting, because the duration filter removes
        // the failed flow.
        assertEquals(listOf(payWaiting), provider.getFlowsMatchingV2(
                FlowStatusQueryV2(flowStates = listOf(FlowState.FAILED, FlowState.RUNNABLE), suspensionDuration = Duration.ofMinutes(5))))
    }
}

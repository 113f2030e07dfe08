/*
 * End-to-end tests that start a node from node/node.conf, copied into a temporary folder, and
 * exercise its RPC services. They cover health checks, flow status and control, permissions,
 * configuration errors, audit data, node status and the notary spend-history query. The node
 * starts lazily on first use and is closed after each test only if it was started, so a test that
 * starts its own node from altered config never starts the default one. Flow and notary rows are
 * inserted directly into the node's database, then read back over RPC connections made as admin or
 * viewer.
 */
package net.sylarel.node

import net.sylarel.client.rpc.proxy.AuditDataRPCOps
import net.sylarel.client.rpc.proxy.FlowRPCOps
import net.sylarel.client.rpc.proxy.NodeFlowStatusRpcOps
import net.sylarel.client.rpc.proxy.NodeHealthCheckRpcOps
import net.sylarel.client.rpc.proxy.NodeStatusRpcOps
import net.sylarel.client.rpc.proxy.notary.NotaryQueryRpcOps
import net.sylarel.core.contracts.StateRef
import net.sylarel.core.crypto.SecureHash
import net.sylarel.core.flows.StateMachineRunId
import net.sylarel.node.internal.ConfigurationException
import net.sylarel.node.services.persistence.DBCheckpointStorage
import net.sylarel.node.services.statemachine.Checkpoint
import net.sylarel.nodeapi.flow.hospital.FlowState
import net.sylarel.nodeapi.flow.hospital.FlowStatusQuery
import net.sylarel.notary.standalonejpa.SpendAttempt
import net.sylarel.notary.standalonejpa.encodeStateRef
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.nio.file.Files
import java.time.Instant
import java.util.UUID
import java.util.jar.Attributes
import java.util.jar.JarOutputStream
import java.util.jar.Manifest

class NodeTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Kept as a Lazy object rather than just a delegate so that close can ask isInitialized
     * without forcing the node to start.
     */
    private val lazyNode = lazy { startNode(File("node/node.conf").readText()) }
    private val node by lazyNode

    /**
     * The config is written into the temporary root; the tests expect the node's logs and drivers
     * folders under that same root.
     */
    private fun startNode(conf: String): Node {
        val file = folder.root.toPath().resolve("node.conf")
        Files.writeString(file, conf)
        return Node.start(file)
    }

    @After
    fun close() {
        // Reading node when it was never started would start it just to close it.
        if (lazyNode.isInitialized()) node.close()
    }

    /**
     * Inserts the flow metadata first, then a checkpoint that refers to it through a find in the
     * same transaction. Returns the random id, which callers use both as the flow id string and,
     * parsed as a UUID, as a run id.
     */
    private fun checkpoint(flowName: String, status: Checkpoint.FlowStatus): String {
        val id = UUID.randomUUID().toString()
        val now = Instant.now()
        node.database.transaction {
            entityManager.persist(DBCheckpointStorage.DBFlowMetadata(id, flowName, "app", 4, DBCheckpointStorage.StartReason.RPC, "admin", null, now))
            entityManager.persist(DBCheckpointStorage.DBFlowCheckpoint(id, status, true, null,
                    entityManager.find(DBCheckpointStorage.DBFlowMetadata::class.java, id), now))
        }
        return id
    }

    @Test
    fun `runtime info over RPC`() {
        node.connect("admin", "admin").use {
            assertTrue(it.proxy(NodeHealthCheckRpcOps::class.java).runtimeInfo().contains("JVM"))
        }
    }

    @Test
    fun `flow counts, status, matching, pause and retry over RPC`() {
        val runnable = checkpoint("net.example.Pay", Checkpoint.FlowStatus.RUNNABLE)
        checkpoint("net.example.Issue", Checkpoint.FlowStatus.FAILED)
        node.connect("admin", "admin").use { connection ->
            val status = connection.proxy(NodeFlowStatusRpcOps::class.java)
            // One runnable and one failed checkpoint give counts of 1 each, and the map holds only
            // those two states.
            assertEquals(mapOf(FlowState.RUNNABLE to 1L, FlowState.FAILED to 1L), status.getFlowCounts())
            assertEquals("net.example.Pay", status.getFlowStatus(runnable)!!.flowName)
            // An id with no checkpoint gives null, not an exception.
            assertNull(status.getFlowStatus(UUID.randomUUID().toString()))
            assertEquals(listOf(runnable), status.getFlowsMatching(FlowStatusQuery(flowClass = "net.example.Pay")))

            val flows = connection.proxy(FlowRPCOps::class.java)
            assertTrue(flows.pauseFlow(StateMachineRunId(UUID.fromString(runnable))))
            assertEquals(FlowState.PAUSED, status.getFlowStatus(runnable)!!.flowState)
            // Pause moves the flow to PAUSED and retry moves it back to RUNNABLE. A second retry
            // on a flow that is already runnable returns false.
            assertTrue(flows.retryFlow(StateMachineRunId(UUID.fromString(runnable))))
            assertEquals(FlowState.RUNNABLE, status.getFlowStatus(runnable)!!.flowState)
            assertFalse(flows.retryFlow(StateMachineRunId(UUID.fromString(runnable))))
            flows.dumpCheckpoints()
            // single fails unless the logs folder holds exactly one file, the dump, whose lines
            // show the id, state and flow class.
            val dump = Files.list(folder.root.toPath().resolve("logs")).use { files -> files.toList().single() }
            assertTrue(dump.fileName.toString().startsWith("checkpoints_dump") && Files.readString(dump).contains("$runnable RUNNABLE net.example.Pay"))
        }
    }

    @Test
    fun `a call the user is not permitted is refused`() {
        node.connect("viewer", "viewer").use { connection ->
            assertEquals(emptyMap<FlowState, Long>(), connection.proxy(NodeFlowStatusRpcOps::class.java).getFlowCounts())
            // The viewer may read flow counts, which are empty because no checkpoints were
            // inserted, but pausing all flows is refused. A wrong password fails at connect with
            // SecurityException.
            assertThrows(PermissionException::class.java) { connection.proxy(FlowRPCOps::class.java).pauseAllFlows() }
        }
        assertThrows(SecurityException::class.java) { node.connect("viewer", "wrong") }
    }

    @Test
    fun `the node refuses to start on an invalid tuning section`() {
        // Relies on node.conf containing exactly "flowThreadPoolSize = 8"; the word "many" makes
        // that key fail to parse, and the error must name it.
        val conf = File("node/node.conf").readText().replace("flowThreadPoolSize = 8", "flowThreadPoolSize = many")
        val error = assertThrows(ConfigurationException::class.java) { startNode(conf) }
        assertTrue(error.message!!.contains("flowThreadPoolSize"))
    }

    @Test
    fun `audit data shows logins and calls, filtered, in both formats, until cleared`() {
        // Taking the start time first bounds the CSV query to events from this test.
        val start = Instant.now()
        node.connect("viewer", "viewer").use { it.proxy(NodeHealthCheckRpcOps::class.java).runtimeInfo() }
        node.connect("admin", "admin").use { connection ->
            val audit = connection.proxy(AuditDataRPCOps::class.java)
            val csv = audit.collectRPCAuditData(AuditDataRPCOps.Format.CSV, "viewer", null, start, null).lines()
            assertEquals("timestamp,callId,eventType,username,namespace,action,details,permitted", csv[0])
            // Column 5 of each CSV row is the action. The viewer's session gives its login, its
            // one call and its disconnect, in that order.
            assertEquals(listOf("RpcLogin", "${NodeHealthCheckRpcOps::class.java.name}#runtimeInfo", "RpcDisconnect"), csv.drop(1).map { it.split(",")[5] })
            val json = audit.collectRPCAuditData(AuditDataRPCOps.Format.JSON, "admin", "RpcLogin", null, null)
            assertTrue(json.startsWith("[{\"timestamp\": ") && json.contains("\"username\": \"admin\"") && json.endsWith("\"permitted\": true}]"))
            // A start time a minute ahead matches no events, giving an empty JSON array.
            assertEquals("[]", audit.collectRPCAuditData(AuditDataRPCOps.Format.JSON, "viewer", null, Instant.now().plusSeconds(60), null))
            // Clearing everything before one second ahead removes all events so far, so the
            // unfiltered viewer query that follows is empty.
            audit.clearRPCAuditDataBefore(Instant.now().plusSeconds(1))
            assertEquals("[]", audit.collectRPCAuditData(AuditDataRPCOps.Format.JSON, "viewer", null, null, null))
        }
    }

    @Test
    fun `node status returns configuration, log configuration, drivers and log lines`() {
        val drivers = Files.createDirectories(folder.root.toPath().resolve("drivers"))
        val manifest = Manifest().apply {
            mainAttributes[Attributes.Name.MANIFEST_VERSION] = "1.0"
            mainAttributes[Attributes.Name.IMPLEMENTATION_VERSION] = "2.1"
        }
        // An empty jar whose manifest carries Implementation-Version 2.1; the installed driver
        // listing must report that version.
        JarOutputStream(Files.newOutputStream(drivers.resolve("driver.jar")), manifest).close()
        node.connect("admin", "admin").use { connection ->
            val status = connection.proxy(NodeStatusRpcOps::class.java)
            assertTrue(status.getConfigAsHOCONString().contains("Sample Node"))
            assertTrue(status.getLogConfigAsXMLString().contains("<Configuration"))
            assertEquals("2.1", status.getInstalledDrivers().single { it.fileName == "driver.jar" }.version)
            // The last three log lines must include the startup message that names the node's
            // folder.
            assertTrue(status.getLogSnapshot(3).any { it.contains("started in ${folder.root}") })
        }
    }

    @Test
    fun `notary query pages through a state's spend history`() {
        val ref = StateRef(SecureHash.sha256("tx"), 0)
        node.database.transaction {
            (1..4).forEach {
                // Four attempts at epoch seconds 1 to 4 for one state, all successful except tx3,
                // so newest first they read tx4, tx3, tx2, tx1.
                entityManager.persist(SpendAttempt(null, ref.encodeStateRef(), "tx$it", "O=Party, L=London, C=GB", Instant.ofEpochSecond(it.toLong()), it != 3))
            }
        }
        node.connect("admin", "admin").use { connection ->
            val notary = connection.proxy(NotaryQueryRpcOps::class.java)
            val first = notary.spentStateAuditQuery(ref, 2, false, null, null, null)
            assertEquals(listOf("tx4", "tx3"), first.spendEvents.map { it.consumingTxId })
            assertTrue(first.moreResults)
            val next = notary.spentStateAuditQuery(ref, 2, false, null, null, "tx3")
            assertEquals(listOf("tx2", "tx1"), next.spendEvents.map { it.consumingTxId })
            assertFalse(next.moreResults)
            // With successOnly set, tx3 is dropped and a limit of 5 returns the remaining three
            // with no paging.
            assertEquals(listOf("tx4", "tx2", "tx1"), notary.spentStateAuditQuery(ref, 5, true, null, null, null).spendEvents.map { it.consumingTxId })
        }
    }
}

/*
 * Tests that the notary monitoring agent reports transactions missing their committed row, or
 * missing committed rows for their input states, and only once the check delay has passed.
 * complete has both rows. noRow has no transaction row. noInput has a transaction row, but
 * missingInput was never committed. The agent reads through its own entity manager factory and
 * reports through a handler that feeds a queue the test polls.
 */
package net.sylarel.notary.standalonejpa

import com.codahale.metrics.MetricRegistry
import net.sylarel.core.contracts.StateRef
import net.sylarel.core.crypto.SecureHash
import net.sylarel.notary.standalonejpa.monitoringagent.DBMonitoringAgent
import net.sylarel.notary.standalonejpa.monitoringagent.MissingData
import net.sylarel.notary.standalonejpa.monitoringagent.MissingDataHandler
import net.sylarel.notary.standalonejpa.monitoringagent.TransactionData
import net.sylarel.nodeapi.internal.persistence.CordaPersistence
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.time.Clock
import java.time.Duration
import java.util.Random
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class DBMonitoringAgentTest {
    @Test
    fun `transactions missing their row or input states reach the handler after the delay`() {
        // DB_CLOSE_DELAY=-1 keeps the H2 in-memory database alive between connections, so the
        // agent's own connections see the rows written here.
        CordaPersistence("jdbc:h2:mem:notary;DB_CLOSE_DELAY=-1", setOf(NotarySchemaV1)).use { database ->
            val input = StateRef(SecureHash.sha256("input"), 0)
            val missingInput = StateRef(SecureHash.sha256("gone"), 1)
            val (complete, noRow, noInput) = listOf("complete", "noRow", "noInput").map { SecureHash.sha256(it) }
            database.transaction {
                entityManager.persist(CommittedTransaction(complete.toString()))
                entityManager.persist(CommittedTransaction(noInput.toString()))
                entityManager.persist(CommittedState(input.encodeStateRef(), complete.toString()))
            }
            val reported = LinkedBlockingQueue<MissingData>()
            val metrics = MetricRegistry()
            // The config is a batch of 10, a 50 ms batch timeout, a sample rate of 1.0 and a 200
            // ms check delay. The seeded Random makes any sampling repeatable.
            val agent = DBMonitoringAgent(Clock.systemUTC(), DBMonitoringAgentConfig(10, 50, 1.0, Duration.ofMillis(200)),
                    object : MissingDataHandler {
                        override fun handle(missingData: List<MissingData>) { reported.addAll(missingData) }
                    }, Random(1), database.entityManagerFactory, metrics)
            agent.writeToQueue(listOf(TransactionData.build(complete, listOf(input)), TransactionData.build(noRow, listOf(input)),
                    TransactionData.build(noInput, listOf(input, missingInput))))
            // Nothing may arrive within 100 ms, since the check delay is 200 ms.
            assertNull(reported.poll(100, TimeUnit.MILLISECONDS))
            // Sorting on transactionMissing puts false first, so the noInput report comes before
            // noRow.
            val found = listOf(reported.poll(5, TimeUnit.SECONDS), reported.poll(5, TimeUnit.SECONDS)).sortedBy { it.transactionMissing }
            assertEquals(MissingData(noInput.toString(), false, listOf(missingInput.encodeStateRef())), found[0])
            // A missing transaction row is reported with an empty list of states.
            assertEquals(MissingData(noRow.toString(), true, emptyList()), found[1])
            // complete is never reported, even well after the delay.
            assertNull(reported.poll(300, TimeUnit.MILLISECONDS))
            // The counter counts each reported transaction once, giving 2.
            assertEquals(2L, metrics.counter("DBMonitoringAgent.MissingDataCount").count)
            agent.stop()
        }
    }
}

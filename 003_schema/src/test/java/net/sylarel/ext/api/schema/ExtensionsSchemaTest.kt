/*
 * Persists one of each metering entity into an in-memory H2 database built from the extensions
 * schema. A second transaction then reads each one back by its key or generated id and checks that
 * the fields survive the round trip.
 */
package net.sylarel.ext.api.schema

import net.sylarel.core.crypto.SecureHash
import net.sylarel.ext.api.schema.metering.PersistentCommand
import net.sylarel.ext.api.schema.metering.PersistentCordappHash
import net.sylarel.ext.api.schema.metering.PersistentCordappMetadata
import net.sylarel.ext.api.schema.metering.PersistentCordappStackEntry
import net.sylarel.ext.api.schema.metering.PersistentMeteringEntry
import net.sylarel.ext.api.schema.metering.PersistentMeteringEntryKey
import net.sylarel.ext.api.schema.metering.TransactionType
import net.sylarel.nodeapi.internal.KeyOwningIdentity
import net.sylarel.nodeapi.internal.persistence.CordaPersistence
import org.junit.Assert.assertEquals
import org.junit.Test
import java.time.Instant
import java.time.temporal.ChronoUnit

class ExtensionsSchemaTest {
    @Test
    fun `metering entities are stored and read back`() {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between the two transactions
        // instead of dropping it when connections close.
        CordaPersistence("jdbc:h2:mem:metering;DB_CLOSE_DELAY=-1", ExtensionsSchema.getExtensionsSchema().toSet()).use { db ->
            val stack = SecureHash.sha256("stack")
            val cordapp = SecureHash.sha256("cordapp")
            // The time is truncated to milliseconds so the key read back compares equal, even if
            // the column keeps less precision than Instant.now().
            val key = PersistentMeteringEntryKey(Instant.now().truncatedTo(ChronoUnit.MILLIS), KeyOwningIdentity.MappedIdentity("signer"),
                    TransactionType.WIRE, stack, SecureHash.sha256("command"))
            val ids = db.transaction {
                entityManager.persist(PersistentMeteringEntry(key, 3, false, 1))
                entityManager.persist(PersistentCordappMetadata(cordapp, "app", listOf("key1", "key2"), "vendor", "1.0"))
                val stackEntry = PersistentCordappStackEntry(null, stack, cordapp, 0).also { entityManager.persist(it) }
                val command = PersistentCommand(null, SecureHash.sha256("command"), "net.example.Issue").also { entityManager.persist(it) }
                // The !! relies on persist having set the generated ids inside the transaction.
                // The ids are carried out of it for the lookups in the second transaction.
                stackEntry.id!! to command.id!!
            }
            db.transaction {
                val entry = entityManager.find(PersistentMeteringEntry::class.java, key)
                assertEquals(key, entry.entryId)
                assertEquals(3L, entry.count)
                // The metadata's identifier is the PersistentCordappHash wrapping the hash, not
                // the bare SecureHash.
                val metadata = entityManager.find(PersistentCordappMetadata::class.java, PersistentCordappHash(cordapp))
                // The keys are sorted because the order of the stored collection is not relied on.
                assertEquals(listOf("key1", "key2"), metadata.signingKeys.sorted())
                assertEquals("vendor", metadata.vendor)
                val stackEntry = entityManager.find(PersistentCordappStackEntry::class.java, ids.first)
                assertEquals(cordapp, stackEntry.cordappHash)
                assertEquals(stack, stackEntry.stackHash)
                assertEquals("net.example.Issue", entityManager.find(PersistentCommand::class.java, ids.second).commandClass)
            }
        }
    }
}

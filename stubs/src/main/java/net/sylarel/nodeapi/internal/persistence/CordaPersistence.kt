// Stands in for the platform's node database: H2 (or any JDBC URL) through Hibernate, with tables
// generated from the mapped schemas instead of the platform's migration changelogs.
package net.sylarel.nodeapi.internal.persistence

import net.sylarel.core.crypto.SecureHash
import net.sylarel.core.schemas.MappedSchema
import net.sylarel.nodeapi.internal.KeyOwningIdentity
import org.hibernate.cfg.Configuration
import java.io.Closeable
import javax.persistence.AttributeConverter
import javax.persistence.EntityManager
import javax.persistence.EntityManagerFactory

class CordaPersistence(jdbcUrl: String, schemas: Set<MappedSchema>, user: String = "sa", password: String = "") : Closeable {

    val entityManagerFactory: EntityManagerFactory = Configuration().apply {
        setProperty("hibernate.connection.url", jdbcUrl)
        setProperty("hibernate.connection.username", user)
        setProperty("hibernate.connection.password", password)
        setProperty("hibernate.hbm2ddl.auto", "update")
        setProperty("hibernate.globally_quoted_identifiers", "true")
        addAttributeConverter(SecureHashConverter::class.java, true)
        addAttributeConverter(KeyOwningIdentityConverter::class.java, true)
        schemas.flatMap { it.mappedTypes }.forEach { addAnnotatedClass(it) }
    }.buildSessionFactory()

    /** Runs [statement] in a new transaction, committed when it returns and rolled back when it throws. */
    fun <T> transaction(statement: DatabaseTransaction.() -> T): T {
        // A new EntityManager and transaction are opened on every call, even when called inside
        // another transaction; the platform's version instead runs a nested call in the outer
        // transaction on the same thread. So here the inner work commits or rolls back separately
        // from the outer work.
        val entityManager = entityManagerFactory.createEntityManager()
        try {
            entityManager.transaction.begin()
            val result = DatabaseTransaction(entityManager).statement()
            entityManager.transaction.commit()
            return result
        } catch (e: Throwable) {
            if (entityManager.transaction.isActive) entityManager.transaction.rollback()
            throw e
        } finally {
            entityManager.close()
        }
    }

    override fun close() = entityManagerFactory.close()
}

class DatabaseTransaction(val entityManager: EntityManager)

class SecureHashConverter : AttributeConverter<SecureHash, String> {
    override fun convertToDatabaseColumn(attribute: SecureHash?) = attribute?.toString()
    override fun convertToEntityAttribute(dbData: String?) = dbData?.let { SecureHash.parse(it) }
}

class KeyOwningIdentityConverter : AttributeConverter<KeyOwningIdentity, String> {
    override fun convertToDatabaseColumn(attribute: KeyOwningIdentity?) = attribute?.toString()
    override fun convertToEntityAttribute(dbData: String?) = dbData?.let { KeyOwningIdentity.fromString(it) }
}

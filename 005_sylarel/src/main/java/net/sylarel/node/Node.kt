/*
 * Starts a node and holds its services. It parses the tuning and cleanup sections, opens one
 * database over every schema, builds the state machine, and loads the RPC operations, each
 * receiving AfterNodeStart with this node. If maintenance mode is configured, it also starts a
 * maintenance scheduler. Property initialisers run in declaration order before the init block, so
 * the database and services exist before any operations see the node. connect checks rpcUsers,
 * audit writes events, and close stops the scheduler before closing the database.
 */
package net.sylarel.node

import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory
import net.sylarel.common.configuration.parsing.internal.Configuration
import net.sylarel.core.messaging.RPCOps
import net.sylarel.core.node.DatabaseServiceHub
import net.sylarel.core.utilities.contextLogger
import net.sylarel.ext.api.ExtendedNodeServicesContext
import net.sylarel.ext.api.NodeRpcOps
import net.sylarel.ext.api.flow.StateMachineOperations
import net.sylarel.ext.api.schema.ExtensionsSchema
import net.sylarel.ext.api.schema.rpc.RpcAuditEntry
import net.sylarel.node.internal.ConfigurationException
import net.sylarel.node.internal.flow.FlowStatusQueryProviderImpl
import net.sylarel.node.services.api.RpcCallAuditEvent
import net.sylarel.node.services.config.MaintenanceMode
import net.sylarel.node.services.config.PerformanceTuning
import net.sylarel.node.services.config.ProcessedMessageCleanup
import net.sylarel.node.services.config.schema.v1.PerformanceTuningSpec
import net.sylarel.node.services.config.schema.v1.ProcessedMessageCleanupSpec
import net.sylarel.node.services.maintenance.MaintenanceScheduler
import net.sylarel.node.services.persistence.DBCheckpointStorage
import net.sylarel.node.services.rpc.RpcAuditSchemaV1
import net.sylarel.node.services.statemachine.NodeStateMachine
import net.sylarel.node.utilities.MessageCleanupParams
import net.sylarel.nodeapi.internal.lifecycle.NodeLifecycleEvent
import net.sylarel.nodeapi.internal.persistence.CordaPersistence
import net.sylarel.notary.standalonejpa.NotarySchemaV1
import java.io.Closeable
import java.nio.file.Path
import java.nio.file.Paths
import java.util.ServiceLoader
import java.util.concurrent.CountDownLatch

/**
 * A node started from its `node.conf`: the database with every schema, the state machine, the RPC
 * operations found through [ServiceLoader], and the maintenance scheduler when one is configured.
 */
class Node private constructor(override val baseDirectory: Path, override val configuration: Config) : ExtendedNodeServicesContext, Closeable {

    /**
     * An absent section takes the defaults, and an invalid one throws ConfigurationException from
     * parseSection.
     */
    val tuning: PerformanceTuning = parseSection(PerformanceTuningSpec, "$ENTERPRISE_CONFIG.tuning") ?: PerformanceTuning.default
    /**
     * MessageCleanupParams.of receives null when the processedMessageCleanup section is absent.
     */
    val messageCleanupParams = MessageCleanupParams.of(parseSection(ProcessedMessageCleanupSpec, "processedMessageCleanup"))

    /**
     * The URL path is required, so Typesafe Config throws if it is missing.
     */
    override val database = CordaPersistence(configuration.getString("dataSourceProperties.dataSource.url"), schemas)
    /**
     * Hands the state machine the logs folder under the base directory.
     */
    private val stateMachine = NodeStateMachine(database, baseDirectory.resolve("logs"))
    override val stateMachineOperations: StateMachineOperations get() = stateMachine
    val services = DatabaseServiceHub(configuration.getString("myLegalName"), database)

    /** The loaded RPC operations, by the interface each serves. */
    val rpcOps: Map<Class<*>, RPCOps>

    private val maintenanceScheduler: MaintenanceScheduler?

    init {
        // The provider needs both services and the state machine, so it is assigned only after
        // both are built.
        stateMachine.flowStatusQueryProvider = FlowStatusQueryProviderImpl(services, stateMachine)
        // Operations are sorted by ascending priority before they receive the start event.
        // associate keeps the last pair for a repeated key, so if two operations serve one
        // interface, the one with the higher priority value wins.
        rpcOps = ServiceLoader.load(NodeRpcOps::class.java).sortedBy { it.priority }.associate { ops ->
            val result = ops.update(NodeLifecycleEvent.AfterNodeStart(this))
            // The update result is only logged, not checked, so a failed operation does not stop
            // startup.
            logger.info("RPC operations ${ops.targetInterface.name}: $result")
            // Every loaded operation must also implement RPCOps, or this cast throws.
            ops.targetInterface to ops as RPCOps
        }
        // Within the maintenanceMode section, schedule and duration are both required.
        maintenanceScheduler = if (configuration.hasPath("$ENTERPRISE_CONFIG.maintenanceMode")) {
            val section = configuration.getConfig("$ENTERPRISE_CONFIG.maintenanceMode")
            MaintenanceScheduler(MaintenanceMode(section.getString("schedule"), section.getDuration("duration")),
                    messageCleanupParams, configuration, database, CordaClock()).apply {
                // Task configuration is validated before the schedule starts.
                validateTaskSpecificConfig()
                startMaintenanceSchedule()
            }
        } else null
        logger.info("Node ${services.myInfo} started in $baseDirectory")
    }

    /** Connects in-process as the `rpcUsers` user [username]; throws if the user or password does not match. */
    fun connect(username: String, password: String): InProcessRpcConnection {
        // The first rpcUsers entry whose username and password both match wins. Its permissions
        // list becomes the connection's permissions.
        val user = configuration.getConfigList("rpcUsers").firstOrNull {
            it.getString("username") == username && it.getString("password") == password
        } ?: throw SecurityException("Failed to authenticate user $username")
        return InProcessRpcConnection(this, username, user.getStringList("permissions").toSet())
    }

    /** Records an RPC audit event in the node's database. */
    fun audit(event: RpcCallAuditEvent) = database.transaction {
        // Missing context entries are stored as empty strings because those columns are not
        // nullable.
        entityManager.persist(RpcAuditEntry(null, event.eventTimestamp, event.callId, event.eventType,
                event.context["username"] ?: "", event.context["namespace"] ?: "", event.context["action"] ?: "",
                event.details, event.isPermitted))
    }

    override fun close() {
        // The scheduler is stopped first because its tasks use the database closed next.
        maintenanceScheduler?.stopMaintenanceSchedule()
        database.close()
    }

    private fun <T> parseSection(spec: Configuration.Specification<T>, path: String): T? {
        // Returns null when the section is absent, so callers pick their own default.
        if (!configuration.hasPath(path)) return null
        val parsed = spec.parse(configuration.getConfig(path))
        // All parse errors are joined with ", " into one message.
        if (!parsed.isValid) throw ConfigurationException("Invalid configuration section '$path': ${parsed.errors.joinToString { it.message }}")
        return parsed.value
    }

    companion object {
        private val logger = contextLogger()
        const val ENTERPRISE_CONFIG = "enterpriseConfiguration"

        /**
         * Every schema the database maps; toSet drops any schema that appears twice.
         */
        val schemas = (ExtensionsSchema.getExtensionsSchema() + RpcAuditSchemaV1 + NodeCheckpointSchemaV1 + NotarySchemaV1).toSet()

        /** Starts a node from [configFile]; its folder is the node's base directory. */
        fun start(configFile: Path): Node {
            // The absolute path makes parent non-null even for a bare file name.
            val baseDirectory = configFile.toAbsolutePath().parent
            // The base directory is only a fallback, so a value in the file wins. Resolving after
            // the merge lets ${baseDirectory} substitutions see it.
            val config = ConfigFactory.parseFile(configFile.toFile())
                .withFallback(ConfigFactory.parseMap(mapOf("baseDirectory" to baseDirectory.toString())))
                .resolve()
            return Node(baseDirectory, config)
        }
    }
}

/**
 * The schema family for the checkpoint tables.
 */
object NodeCheckpointSchema

/**
 * Version 1 of the checkpoint schema, mapping the entity types of DBCheckpointStorage.
 */
object NodeCheckpointSchemaV1 : net.sylarel.core.schemas.MappedSchema(NodeCheckpointSchema.javaClass, 1, DBCheckpointStorage.mappedTypes)

/** Starts a node from the `node.conf` given as the first argument (by default `node.conf`) and runs until stopped. */
fun main(args: Array<String>) {
    /**
     * The path is made absolute so parent is non-null for the default "node.conf".
     */
    val configFile = Paths.get(args.firstOrNull() ?: "node.conf").toAbsolutePath()
    /**
     * NodeStatusRpcOpsImpl.getLogSnapshot reads this property to find logs/node.log.
     */
    System.setProperty("baseDirectory", configFile.parent.toString())
    val node = Node.start(configFile)
    /**
     * The latch keeps the main thread blocked until the shutdown hook has closed the node.
     */
    val stopped = CountDownLatch(1)
    Runtime.getRuntime().addShutdownHook(Thread {
        node.close()
        stopped.countDown()
    })
    stopped.await()
}

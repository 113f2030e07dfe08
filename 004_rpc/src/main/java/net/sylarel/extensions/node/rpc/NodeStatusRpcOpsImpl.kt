/*
 * Reports the node's status over RPC: its configuration rendered as HOCON, its log configuration
 * text, the driver JARs with their versions, and the tail of its log. The configuration and
 * drivers come from the context that update stores on AfterNodeStart. The log methods read system
 * properties and files directly, so they work without it.
 */
package net.sylarel.extensions.node.rpc

import com.typesafe.config.ConfigRenderOptions
import java.nio.file.Files
import java.nio.file.Path
import java.util.jar.JarFile
import net.sylarel.client.rpc.proxy.NodeStatusRpcOps
import net.sylarel.core.utilities.Try
import net.sylarel.ext.api.ExtendedNodeServicesContext
import net.sylarel.ext.api.NodeRpcOps
import net.sylarel.nodeapi.internal.lifecycle.NodeInitialContext
import net.sylarel.nodeapi.internal.lifecycle.NodeLifecycleEvent
import net.sylarel.nodeapi.node.status.DriverMetadata

/**
 * Implementation of [NodeStatusRpcOps]: the node's configuration, log configuration, drivers and log.
 */
class NodeStatusRpcOpsImpl : NodeStatusRpcOps, NodeRpcOps<NodeStatusRpcOps> {

    override val protocolVersion: Int = 10

    override val priority: Int = 1100

    override fun getVersion(nodeServicesContext: NodeInitialContext) = 1

    override val targetInterface: Class<NodeStatusRpcOps> = NodeStatusRpcOps::class.java

    private lateinit var nodeServicesContext: ExtendedNodeServicesContext

    /**
     * Origin comments are turned off, so the output lists values without the file and line each
     * came from.
     */
    override fun getConfigAsHOCONString(): String =
        nodeServicesContext.configuration.root().render(ConfigRenderOptions.defaults().setJson(false).setOriginComments(false))

    /** The file named by `log4j.configurationFile`, or else the `log4j2.xml` on the class path. */
    override fun getLogConfigAsXMLString(): String =
        System.getProperty("log4j.configurationFile")?.let { Files.readString(Path.of(it)) }
            ?: javaClass.classLoader.getResource("log4j2.xml")?.readText()
            ?: ""

    override fun getInstalledDrivers(): List<DriverMetadata> {
        val drivers = nodeServicesContext.baseDirectory.resolve("drivers")
        // A node with no drivers folder returns an empty list rather than failing.
        if (!Files.isDirectory(drivers)) return emptyList()
        // use closes the directory stream. Sorting by path keeps the listing order stable.
        return Files.list(drivers).use { files ->
            files.filter { it.fileName.toString().endsWith(".jar") }.sorted().map { jar ->
                val version = JarFile(jar.toFile()).use { it.manifest?.mainAttributes?.getValue("Implementation-Version") }
                DriverMetadata(jar.fileName.toString(), version)
            }.toList()
        }
    }

    /** The last lines of `logs/node.log` under the `baseDirectory` system property, as the log configuration resolves it. */
    override fun getLogSnapshot(numberOfElements: Int): List<String> {
        val log = Path.of(System.getProperty("baseDirectory") ?: ".", "logs", "node.log")
        return if (Files.exists(log)) Files.readAllLines(log).takeLast(numberOfElements) else emptyList()
    }

    override fun update(nodeLifecycleEvent: NodeLifecycleEvent) = when (nodeLifecycleEvent) {
        is NodeLifecycleEvent.AfterNodeStart<*> -> {
            Try.on {
                // A context that is not an ExtendedNodeServicesContext fails this cast, leaving
                // the field unset.
                nodeServicesContext = nodeLifecycleEvent.nodeServicesContext as ExtendedNodeServicesContext
                "${NodeStatusRpcOpsImpl::class.java} successfully processed $nodeLifecycleEvent"
            }
        }
        else -> super.update(nodeLifecycleEvent)
    }
}

// Stands in for the platform's description of an installed driver jar.
package net.sylarel.nodeapi.node.status

import net.sylarel.core.serialization.CordaSerializable

@CordaSerializable
data class DriverMetadata(val fileName: String, val version: String?)

package net.sylarel.node.internal

import net.sylarel.core.CordaException

/** The node's configuration is not valid. */
class ConfigurationException(message: String) : CordaException(message)

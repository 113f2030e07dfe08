// Stands in for the platform's reference to a transaction output.
package net.sylarel.core.contracts

import net.sylarel.core.crypto.SecureHash

data class StateRef(val txhash: SecureHash, val index: Int)

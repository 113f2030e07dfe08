// Stands in for the platform's X.500 party name.
package net.sylarel.core.identity

data class CordaX500Name(val organisation: String, val locality: String, val country: String) {
    override fun toString() = "O=$organisation, L=$locality, C=$country"
}

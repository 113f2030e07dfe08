// Stands in for the platform's owner of a signing key, stored as text by the stand-in database.
package net.sylarel.nodeapi.internal

sealed class KeyOwningIdentity {
    object UnmappedIdentity : KeyOwningIdentity() {
        override fun toString() = "UNMAPPED_IDENTITY"
    }

    data class MappedIdentity(val uuid: String) : KeyOwningIdentity() {
        override fun toString() = uuid
    }

    companion object {
        fun fromString(text: String): KeyOwningIdentity = if (text == UnmappedIdentity.toString()) UnmappedIdentity else MappedIdentity(text)
    }
}

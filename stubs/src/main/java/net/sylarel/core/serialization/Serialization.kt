// Stands in for the platform's serialization markers.
package net.sylarel.core.serialization

/** Marks a type that may cross the RPC boundary. */
@Target(AnnotationTarget.CLASS)
annotation class CordaSerializable

/** Base of node services that serialise as a token. */
abstract class SingletonSerializeAsToken

package net.sylarel.client.rpc.internal.security

/**
 * Predefined permission groups for available methods
 */
const val READ_ONLY = "READ_ONLY"

/**
 * Puts an RPC method in the named permission groups; a user granted a group may call its methods.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class RpcPermissionGroup(val groupNames: Array<String>)

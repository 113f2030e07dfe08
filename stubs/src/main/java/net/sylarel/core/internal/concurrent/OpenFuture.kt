// Stands in for the platform's completable future.
package net.sylarel.core.internal.concurrent

import net.sylarel.core.concurrent.CordaFuture
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future

/**
 * Nothing can complete this future, since it has no set or setException as the platform's
 * OpenFuture has, so get() on openFuture() blocks unless the future is cancelled.
 */
interface OpenFuture<V> : CordaFuture<V>

private class CompletableOpenFuture<V>(future: CompletableFuture<V> = CompletableFuture()) : OpenFuture<V>, Future<V> by future

fun <V> openFuture(): OpenFuture<V> = CompletableOpenFuture()

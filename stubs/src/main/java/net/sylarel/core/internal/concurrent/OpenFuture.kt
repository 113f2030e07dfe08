// Stands in for the platform's completable future.
package net.sylarel.core.internal.concurrent

import net.sylarel.core.concurrent.CordaFuture
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future

interface OpenFuture<V> : CordaFuture<V> {
    fun set(value: V): Boolean
}

private class CompletableOpenFuture<V>(private val future: CompletableFuture<V> = CompletableFuture()) : OpenFuture<V>, Future<V> by future {
    override fun set(value: V) = future.complete(value)
}

fun <V> openFuture(): OpenFuture<V> = CompletableOpenFuture()

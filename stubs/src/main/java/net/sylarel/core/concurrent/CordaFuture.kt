// Stands in for the platform's future type.
package net.sylarel.core.concurrent

import java.util.concurrent.Future

interface CordaFuture<V> : Future<V>

/*
 * Suspends until the deferred holds the Int write status and returns it, or rethrows its failure.
 */
package com.weldalia.monitor.bluetooth

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitWriteStatus(deferred: CompletableDeferred<Int>): Int = deferred.await()

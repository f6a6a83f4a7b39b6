/*
 * Suspends until the deferred completes and returns its Int and byte pair, or rethrows its
 * failure.
 */
package com.weldalia.monitor.bluetooth

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitCharacteristicRead(deferred: CompletableDeferred<Pair<Int, ByteArray>>): Pair<Int, ByteArray> =
    deferred.await()

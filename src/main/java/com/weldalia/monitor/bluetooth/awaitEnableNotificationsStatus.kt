/*
 * Suspends until the deferred holds the Int status and returns it, or rethrows its failure.
 */
package com.weldalia.monitor.bluetooth

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitEnableNotificationsStatus(deferred: CompletableDeferred<Int>): Int =
    deferred.await()

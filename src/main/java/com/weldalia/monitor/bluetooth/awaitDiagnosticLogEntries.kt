/*
 * Suspends until the deferred holds the diagnostic log entries and returns them, or rethrows its
 * failure.
 */
package com.weldalia.monitor.bluetooth

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitDiagnosticLogEntries(
    deferred: CompletableDeferred<List<CueAlertDiagLogEntry>>,
): List<CueAlertDiagLogEntry> = deferred.await()

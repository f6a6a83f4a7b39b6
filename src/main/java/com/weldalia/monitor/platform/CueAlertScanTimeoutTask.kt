package com.weldalia.monitor.platform

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay

internal class CueAlertScanTimeoutTask(
    private val timeoutMs: Long,
    private val completion: CompletableDeferred<List<CueAlertScannedDevice>>,
    private val discovered: LinkedHashMap<String, CueAlertScannedDevice>,
) {
    suspend fun run() {
        delay(timeoutMs)
        // Once the timeout elapses, finish the scan with whatever has been found so far.
        if (!completion.isCompleted) {
            // Sorted by name, the same order the live scan results use.
            completion.complete(synchronized(discovered) { discovered.values.sortedBy { it.name } })
        }
    }
}

/*
 * Wraps the manager's disconnect finalization in a suspendable task for callers to run.
 */
package com.weldalia.monitor.platform

internal class CueAlertDisconnectFinalizer(
    private val manager: CueAlertCollectorManager,
) {
    suspend fun run() {
        manager.finalizeDisconnected()
    }
}

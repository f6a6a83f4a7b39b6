/*
 * Waits the given milliseconds, then stops the pairable scan with false, and cancelling during the
 * wait skips the stop.
 */
package com.weldalia.monitor.bluetooth

import kotlinx.coroutines.delay

internal suspend fun stopPairableScanAfter(timeoutMs: Long, manager: CueAlertBleManager) {
    delay(timeoutMs)
    manager.stopPairableDeviceScan(false)
}

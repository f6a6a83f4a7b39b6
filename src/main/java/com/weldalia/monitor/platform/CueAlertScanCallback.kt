/*
 * Gathers BLE scan results into an address-keyed map and mirrors each one into the manager's
 * device table and its name-sorted results. A platform scan error fails the scan completion. The
 * timeout task shares the same map and completion, and whichever completes it first decides the
 * outcome.
 */
package com.weldalia.monitor.platform

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import kotlinx.coroutines.CompletableDeferred

internal class CueAlertScanCallback(
    private val discovered: LinkedHashMap<String, CueAlertScannedDevice>,
    private val manager: CueAlertCollectorManager,
    private val completion: CompletableDeferred<List<CueAlertScannedDevice>>,
) : ScanCallback() {
    override fun onScanResult(callbackType: Int, result: ScanResult) {
        val scanRecordName = result.scanRecord?.deviceName?.takeIf { name -> name.isNotBlank() }
        // Prefers a non-blank advertised name, then the device's own name, then a fixed fallback.
        val name = scanRecordName ?: result.device.name ?: "CueAlert Device"
        val scannedDevice =
            CueAlertScannedDevice(
                name = name,
                address = result.device.address,
                rssi = result.rssi,
            )
        // Keyed by address, so repeat sightings replace the entry and refresh its RSSI. The map is
        // locked against the scan timeout, which reads it on another thread.
        synchronized(discovered) {
            discovered[result.device.address] = scannedDevice
            manager.scannedDevices[result.device.address] = result.device
            manager._scanResults.value = discovered.values.sortedBy { device -> device.name }
        }
    }

    override fun onScanFailed(errorCode: Int) {
        // Skipped once the timeout has completed the scan, so a late failure cannot replace the
        // results.
        if (!completion.isCompleted) {
            completion.completeExceptionally(
                IllegalStateException("BLE scan failed (code $errorCode)."),
            )
        }
    }
}

/*
 * Runs the manager's connection setup for one GATT service and reports any failure other than
 * cancellation to the manager as an error.
 */
package com.weldalia.monitor.bluetooth

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattService

import java.util.concurrent.CancellationException

internal suspend fun setUpConnection(
    manager: CueAlertBleManager,
    gatt: BluetoothGatt,
    service: BluetoothGattService,
) {
    try {
        manager.configureConnection(gatt, service)
    } catch (_: CancellationException) {
        // Cancellation ends the setup silently.
    } catch (e: Exception) {
        // An exception without a message is reported with this fixed text.
        manager.postError(e.message ?: "BLE setup failed.")
    }
}

package com.weldalia.monitor.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt

import kotlinx.coroutines.delay

// Requests the remote RSSI every 15 seconds until the GATT connection rejects the call.
@SuppressLint("MissingPermission")
internal suspend fun pollRemoteRssi(gatt: BluetoothGatt) {
    while (true) {
        // The first request is made only after one full interval, not immediately.
        delay(15_000)
        try {
            // Cancelling the coroutine also ends the loop, because delay is cancellable.
            gatt.readRemoteRssi()
        } catch (_: SecurityException) {
            break
        } catch (_: IllegalStateException) {
            break
        }
    }
}

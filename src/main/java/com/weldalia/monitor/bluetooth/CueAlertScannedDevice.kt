/*
 * Holds one scanned device's name, address and rssi, plus an advertised name with a default.
 */
package com.weldalia.monitor.bluetooth

data class CueAlertScannedDevice(
    val name: String,
    val address: String,
    val rssi: Int,
    val advertisedName: String = "",
)

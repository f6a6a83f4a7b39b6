/*
 * Holds one discovered device's display name, address and optional signal strength.
 */
package com.weldalia.monitor.platform

data class CueAlertScannedDevice(
    val name: String,
    val address: String,
    val rssi: Int? = null,
)

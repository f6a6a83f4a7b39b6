/*
 * Holds the band's identity, firmware, auth and OTA partition details. Every field has a
 * placeholder default, so CueAlertDeviceInfo() works before any info is read, and changes go
 * through copy().
 */
package com.weldalia.monitor.bluetooth

data class CueAlertDeviceInfo(
    val name: String = "CueAlert Band",
    val firmwareVersion: String = "--",
    val hardwareModel: String = "--",
    val protocolVersion: Int = 0,
    val idfVersion: String = "--",
    val deviceNumber: String = "",
    val deviceUuid: String = "",
    val publicKeySha256: String = "",
    val authMode: String = "--",
    val otaSupported: Boolean = false,
    val runningPartition: String = "",
    val bootPartition: String = "",
    val otaImageState: Int = -1,
    val otaImageStateValid: Boolean = false,
    val bootMatchesRunning: Boolean = false,
    val rawInfo: String = "",
)

/*
 * Collects the product settings, each with a default: version 5, PRODUCT_TEST mode and device
 * number "000001", with the haptic, LED, bias and threshold values taken from their default
 * builder functions.
 */
package com.weldalia.monitor.bluetooth

data class CueAlertProductSettings(
    val settingsVersion: Int = 5,
    val operatingMode: CueAlertOperatingMode = CueAlertOperatingMode.PRODUCT_TEST,
    val deviceNumber: String = "000001",
    val hapticProfiles: Map<CueAlertHapticSlot, CueAlertHapticProfile> = defaultHapticProfiles(),
    val ledProfiles: Map<CueAlertLedRole, CueAlertLedProfile> = defaultLedProfiles(),
    val biasConfig: CueAlertBiasConfig = defaultBiasConfig(),
    val strokeModelThresholdMilli: Int = defaultStrokeModelThresholdMilli(),
    val biasModelThresholdMilli: Int = defaultBiasModelThresholdMilli()
)

/*
 * Immutable product state: user profile, bound device, consent flags, display ranges and cached
 * settings; the defaults describe an unbound, unconsented app.
 */
package com.weldalia.monitor.product

import com.weldalia.monitor.bluetooth.CueAlertProductSettings

data class CueAlertProductPreferences(
    val userProfile: CueAlertUserProfile = CueAlertUserProfile(),
    val boundDeviceNumber: String = "",
    val boundDeviceAddress: String = "",
    val boundSecureDevice: CueAlertSecureDeviceCredential? = null,
    val serviceBaseUrl: String = "https://www.vendor.example/ota",
    val usageConsentAsked: Boolean = false,
    val usageTrackingEnabled: Boolean = false,
    val activatedDeviceNumbers: Set<String> = emptySet(),
    val biasDisplayMaxDeg: Float = 10f,
    val handRotationDisplayMaxDeg: Float = 90f,
    val cachedSettings: CueAlertProductSettings? = null,
) {
    /**
     * True only with an address plus either a device number or a secure credential; the
     * credential's isValid is not checked here.
     */
    val hasBoundDevice: Boolean
        get() = boundDeviceAddress.isNotBlank() &&
            (boundDeviceNumber.isNotBlank() || boundSecureDevice != null)
}

/*
 * Public-key identity of a secure device; the default values fail isValid.
 */
package com.weldalia.monitor.product

data class CueAlertSecureDeviceCredential(
    val schemaVersion: Int = 1,
    val bleName: String = "",
    val deviceNumber: String = "",
    val deviceUuid: String = "",
    val publicKeyDerBase64Url: String = "",
    val publicKeySha256: String = "",
    val productSn: String = "",
) {
    /**
     * Checks presence and lengths only: 32 characters for the UUID and 64 for the digest;
     * productSn and deviceNumber are not required.
     */
    val isValid: Boolean
        get() = bleName.isNotBlank() &&
            deviceUuid.length == 32 &&
            publicKeyDerBase64Url.isNotBlank() &&
            publicKeySha256.length == 64
}

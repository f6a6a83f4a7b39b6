/*
 * An immutable snapshot of authorization data: protocol version, session length, device identity,
 * public-key hash, last challenge and signature, all empty or zero by default.
 */
package com.weldalia.monitor.bluetooth

data class CueAlertAuthState(
    val protocolVersion: Int = 0,
    val authorized: Boolean = false,
    val sessionSeconds: Int = 0,
    val authMethod: Int = 0,
    val deviceNumber: String = "",
    val deviceUuid: String = "",
    val publicKeySha256: String = "",
    val lastChallenge: ByteArray = ByteArray(0),
    val signature: ByteArray = ByteArray(0),
)

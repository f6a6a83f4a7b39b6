package com.weldalia.monitor.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.weldalia.monitor.bluetooth.CueAlertBleManager
import com.weldalia.monitor.bluetooth.CueAlertProductSettings
import com.weldalia.monitor.data.BandConnectionPhase
import com.weldalia.monitor.product.CueAlertFirmwareUpdateState
import com.weldalia.monitor.product.CueAlertProductPreferences
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class StrokeViewModel(application: Application) : AndroidViewModel(application) {

    private val bleManager = CueAlertBleManager(application)
    private val _bandState = MutableStateFlow(bleManager.state.value)
    private val _deviceInfo = MutableStateFlow(bleManager.deviceInfo.value)
    private val _authState = MutableStateFlow(bleManager.authState.value)
    private val _productPreferences = MutableStateFlow(CueAlertProductPreferences())
    private val _productSettings = MutableStateFlow(CueAlertProductSettings())
    private val _firmwareUpdateState = MutableStateFlow(CueAlertFirmwareUpdateState())
    private var lastAutoReconnectAttemptAt = 0L
    private var autoReconnectPausedByUser = false

    private suspend fun waitForFirmwareVersionAfterOta(timeoutMillis: Long): String? {
        val startedAt = System.currentTimeMillis()
        // The version is only queried once the band has dropped the connection at least once.
        var sawDisconnect = false
        while (System.currentTimeMillis() - startedAt < timeoutMillis) {
            if (_bandState.value.isConnected) {
                if (sawDisconnect) {
                    val refreshedVersion = bleManager.refreshDeviceInfo(attempts = 3, delayMillis = 500L)
                        ?.firmwareVersion
                        ?.trim()
                        ?.takeIf { it.isNotBlank() && it != "--" }
                    if (refreshedVersion != null) {
                        return refreshedVersion
                    }
                }
            } else {
                sawDisconnect = true
            }
            delay(800)
        }
        // On timeout, falls back to the cached version. A blank version or "--" means no version
        // and yields null.
        if (_bandState.value.isConnected) {
            bleManager.refreshDeviceInfo(attempts = 2, delayMillis = 400L)
        }
        return normalizedFirmwareVersion().takeIf { it.isNotBlank() && it != "--" }
    }

    /**
     * Returns true once the band reports the target version or a pending upgrade finishes. Returns
     * false on timeout and throws on a device-reported error.
     */
    private suspend fun recoverPendingFirmwareApply(targetVersion: String, timeoutMillis: Long): Boolean {
        val startedAt = System.currentTimeMillis()
        while (System.currentTimeMillis() - startedAt < timeoutMillis) {
            if (!_bandState.value.isConnected) {
                // Forced, so it skips both the user pause and the 20-second throttle.
                tryAutoReconnect(force = true)
                delay(1500)
                continue
            }

            val bootVersion = bleManager.refreshDeviceInfo(attempts = 1, delayMillis = 200L)
                ?.firmwareVersion
                ?.trim()
                .orEmpty()
            if (bootVersion == targetVersion) {
                return true
            }

            val status = bleManager.refreshOtaStatus()
            if (status != null) {
                _firmwareUpdateState.update {
                    it.copy(
                        message = firmwareOtaStatusMessage(status),
                        error = null,
                    )
                }
                when {
                    status.state == 4 -> {
                        throw IllegalStateException(firmwareOtaDeviceErrorMessage(status))
                    }
                    status.state == 2 ||
                        status.state == 3 ||
                        status.state == 5 ||
                        (status.state == 1 && status.totalSize > 0L && status.receivedSize == status.totalSize) -> {
                        if (bleManager.finishPendingFirmwareUpgrade()) {
                            return true
                        }
                    }
                }
            }

            delay(1200)
        }
        return false
    }

    /**
     * Takes the first non-blank source in this order. The last fallback is returned as-is and may
     * still be blank.
     */
    private fun resolvedServerDeviceNumber(preferences: CueAlertProductPreferences): String {
        return preferences.boundDeviceNumber
            .takeIf { it.isNotBlank() }
            ?: preferences.boundSecureDevice?.deviceNumber.orEmpty()
            .takeIf { it.isNotBlank() }
            ?: macAddressToNumericId(_bandState.value.deviceAddress)
            .takeIf { it.isNotBlank() }
            ?: _authState.value.deviceNumber
            .takeIf { it.isNotBlank() }
            ?: _deviceInfo.value.deviceNumber
            .takeIf { it.isNotBlank() }
            ?: _productSettings.value.deviceNumber
    }

    private fun tryAutoReconnect(force: Boolean = false) {
        val preferences = _productPreferences.value
        if (preferences.boundDeviceAddress.isBlank()) {
            return
        }
        if (autoReconnectPausedByUser && !force) {
            return
        }

        val state = _bandState.value
        // Skips while a scan or connection is under way, so a second connect never starts.
        if (
            state.isConnected ||
            state.isScanning ||
            state.phase == BandConnectionPhase.CONNECTING ||
            state.phase == BandConnectionPhase.DISCOVERING ||
            state.phase == BandConnectionPhase.SUBSCRIBING
        ) {
            return
        }

        val nowMillis = System.currentTimeMillis()
        // Unforced attempts are spaced at least 20 s apart. The initial 0 lets the first one
        // through.
        if (!force && nowMillis - lastAutoReconnectAttemptAt < 20_000L) {
            return
        }

        lastAutoReconnectAttemptAt = nowMillis
        bleManager.connect(preferences.boundDeviceAddress)
    }

    /**
     * Accepts only six two-digit hex groups, split by ':' or '-', and returns "" for anything
     * else. The 48-bit value fits a Long and has at most 15 decimal digits, so padding never
     * truncates: "00:00:00:00:01:0A" gives "000000000000266".
     */
    private fun macAddressToNumericId(address: String): String {
        val segments = address.trim()
            .uppercase(Locale.US)
            .replace('-', ':')
            .split(':')
            .takeIf { parts ->
                parts.size == 6 && parts.all { part ->
                    part.length == 2 && part.all { char ->
                        char.isDigit() || char in 'A'..'F'
                    }
                }
            }
            ?: return ""

        val numericValue = segments.joinToString(separator = "")
            .toLongOrNull(radix = 16)
            ?: return ""
        return numericValue.toString().padStart(15, '0')
    }

    /**
     * Keeps only the last 15 digits, so "AB-123" gives "000000000000123". Input with no digits
     * gives "" rather than all zeros.
     */
    private fun normalizeLongDeviceId(deviceId: String): String {
        val digits = deviceId
            .filter { it.isDigit() }
            .takeLast(15)
        return if (digits.isBlank()) "" else digits.padStart(15, '0')
    }

    companion object
}

package com.weldalia.monitor.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.weldalia.monitor.bluetooth.CueAlertBleManager
import com.weldalia.monitor.bluetooth.CueAlertStrokeEvent
import com.weldalia.monitor.bluetooth.CueAlertTelemetry
import com.weldalia.monitor.data.BandState
import com.weldalia.monitor.data.StrokeData
import com.weldalia.monitor.product.CueAlertProductPreferences
import com.weldalia.monitor.product.FirmwareServiceClient
import com.weldalia.monitor.product.ProductRepository
import java.io.File
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

data class PairedBluetoothDevice(
    val address: String,
    val name: String
)

class StrokeViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        const val TAG = "StrokeViewModel"
        const val PREF_KEY_STROKE_SPEED_THRESHOLD = "stroke_speed_threshold_cm_s"
        const val DEFAULT_STROKE_SPEED_THRESHOLD_CM_S = 250
        const val STROKE_SPEED_THRESHOLD_MIN_CM_S = 80
        const val STROKE_SPEED_THRESHOLD_MAX_CM_S = 500
        const val PREF_KEY_LAST_REALTIME_ENABLED_FIRMWARE = "last_realtime_enabled_firmware"
        const val FILLER_STROKE_DESCRIPTION = "自動補齊"
    }

    private val bleManager = CueAlertBleManager(application)
    private val productRepository = ProductRepository(application)
    private val firmwareServiceClient = FirmwareServiceClient()
    private val _bandState = MutableStateFlow(BandState())
    private val _telemetry = MutableStateFlow(CueAlertTelemetry())
    private val _productPreferences = MutableStateFlow<CueAlertProductPreferences>(productRepository.loadPreferences())
    private val _strokeHistory = MutableStateFlow<List<StrokeData>>(emptyList())
    private val _currentStroke = MutableStateFlow<StrokeData?>(null)
    private val _bluetoothError = MutableStateFlow(false)
    private val _bleSummary = MutableStateFlow(BleUiSummary())
    private val _connectedAddress = MutableStateFlow<String?>(null)
    private val _pairedDevices = MutableStateFlow<List<PairedBluetoothDevice>>(emptyList())
    private val _scannedDevices = MutableStateFlow<List<PairedBluetoothDevice>>(emptyList())
    private val _isBusy = MutableStateFlow(false)
    private val _isScanning = MutableStateFlow(false)
    private val _diagnosticLogExportFile = MutableStateFlow<File?>(null)
    private val _diagnosticLogExporting = MutableStateFlow(false)

    fun exportDeviceDiagnosticLog() {
        // Returns while an export is still running.
        if (_diagnosticLogExporting.value) {
            return
        }
        viewModelScope.launch {
            _diagnosticLogExporting.value = true
            try {
                // With no dump, no file is written or published. The finally block still clears
                // the busy flag.
                val dump = bleManager.fetchDiagnosticLogDump() ?: return@launch
                val dir = File(getApplication<Application>().cacheDir, "cuealert_diag_logs")
                dir.mkdirs()
                // The millisecond timestamp in the name keeps later exports from overwriting
                // earlier ones.
                val file = File(dir, "cuealert_diag_${System.currentTimeMillis()}.csv")
                file.writeText(buildDiagnosticLogCsv(dump), Charsets.UTF_8)
                _diagnosticLogExportFile.value = file
            } finally {
                _diagnosticLogExporting.value = false
            }
        }
    }

    fun clearDiagnosticLogExportFile() {
        _diagnosticLogExportFile.value = null
    }

    private fun ensureAutoRegistration() {
        viewModelScope.launch {
            val current = _productPreferences.value
            val existingUser = current.userProfile
            val baseUrl = current.serviceBaseUrl
            // Without an app instance id, registration is skipped. On failure the saved profile is
            // left unchanged.
            if (existingUser.appInstanceId.isBlank()) {
                return@launch
            }
            runCatching {
                firmwareServiceClient.autoRegisterUser(
                    baseUrl = baseUrl,
                    existingUser = existingUser,
                    languageCode = languageCode(),
                    appVersion = "1.4.31-product"
                )
            }.onSuccess { updatedUser ->
                productRepository.saveUserProfile(updatedUser)
            }
        }
    }

    private fun onBandConnected() {
        val current = _productPreferences.value
        val userProfile = current.userProfile
        if (userProfile.userId.isBlank()) {
            return
        }
        val registeredDeviceNumber = resolvedServerDeviceNumber(current)
        if (registeredDeviceNumber.isBlank()) {
            return
        }
        // Activation is reported once per device number. It is only marked after the server
        // returns true, so a false result or a failed call is tried again on the next connection.
        if (productRepository.isDeviceActivated(registeredDeviceNumber)) {
            return
        }

        // Refresh device info (up to 3 attempts, 400 ms apart) before reporting activation.
        viewModelScope.launch {
            bleManager.refreshDeviceInfo(maxAttempts = 3, delayMs = 400L)

            // The base URL is read again after the refresh wait, so a change made during those
            // attempts is used.
            val baseUrl = _productPreferences.value.serviceBaseUrl
            runCatching {
                firmwareServiceClient.reportActivation(
                    baseUrl = baseUrl,
                    userId = userProfile.userId,
                    deviceNumber = registeredDeviceNumber,
                    hardwareModel = currentHardwareModel(),
                    firmwareVersion = normalizedFirmwareVersion(),
                    appVersion = "1.4.31-product"
                )
            }.onSuccess { activated ->
                if (activated) {
                    productRepository.markDeviceActivated(registeredDeviceNumber)
                }
            }
        }
    }

    private fun reportStrokeEvent(
        event: CueAlertStrokeEvent,
        displayStroke: StrokeData
    ) {
        val current = _productPreferences.value
        // Usage is reported only when the consent question was asked and tracking is on.
        if (!current.usageConsentAsked || !current.usageTrackingEnabled) {
            return
        }
        val userProfile = current.userProfile
        if (userProfile.userId.isBlank()) {
            return
        }
        // Falls back to "unknown" so that device_number and event_id are never blank.
        val deviceNumber = resolvedServerDeviceNumber(current).ifBlank { "unknown" }
        val signalDbm = _bandState.value.signalStrength
        val telemetry = _telemetry.value
        val history = _strokeHistory.value
        // With no history yet, the average is just this stroke's straightness.
        val averageStraightness = if (history.isEmpty()) {
            displayStroke.straightness
        } else {
            history.map { it.straightness }.average().toFloat()
        }
        // The payload is built before launching, so it records the preferences, telemetry and
        // history as they were when the event arrived. Only the upload runs later.
        val payload = JSONObject()
            .put("user_id", userProfile.userId)
            .put("device_number", deviceNumber)
            .put("event_id", "$deviceNumber-${event.eventSequence}-${event.sampleIndex}")
            .put("event_time", Instant.ofEpochMilli(event.receivedAtMillis).toString())
            .put("straightness", displayStroke.straightness)
            .put("bias_score", displayStroke.biasScore)
            .put("speed", displayStroke.speed)
            .put("accel", displayStroke.acceleration)
            .put("avg", averageStraightness)
            .put("battery_percent", telemetry.batteryPercent.coerceIn(0, 100))
            .put("signal_dbm", signalDbm)
            .put("sample_index", event.sampleIndex)
            .put("event_sequence", event.eventSequence)
            .put("firmware_version", normalizedFirmwareVersion())
            .put("hardware_model", currentHardwareModel())
            .put("app_version", "1.4.31-product")
            .put("consent_usage", current.usageTrackingEnabled)

        viewModelScope.launch {
            // Upload failures are dropped with no retry.
            runCatching {
                val baseUrl = _productPreferences.value.serviceBaseUrl
                firmwareServiceClient.reportStrokeUsage(baseUrl, payload)
            }
        }
    }

}

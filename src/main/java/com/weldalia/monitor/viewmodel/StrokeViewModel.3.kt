package com.weldalia.monitor.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.weldalia.monitor.bluetooth.CueAlertAuthState
import com.weldalia.monitor.bluetooth.CueAlertBleManager
import com.weldalia.monitor.bluetooth.CueAlertDeviceInfo
import com.weldalia.monitor.bluetooth.CueAlertDeviceScanState
import com.weldalia.monitor.bluetooth.CueAlertLedState
import com.weldalia.monitor.bluetooth.CueAlertOtaStatus
import com.weldalia.monitor.bluetooth.CueAlertProductSettings
import com.weldalia.monitor.bluetooth.CueAlertScannedDevice
import com.weldalia.monitor.bluetooth.CueAlertTelemetry
import com.weldalia.monitor.data.BandConnectionPhase
import com.weldalia.monitor.data.BandState
import com.weldalia.monitor.data.StrokeData
import com.weldalia.monitor.product.CueAlertAppUpdateState
import com.weldalia.monitor.product.CueAlertFirmwareUpdateState
import com.weldalia.monitor.product.CueAlertProductPreferences
import com.weldalia.monitor.product.FirmwareServiceClient
import com.weldalia.monitor.product.ProductRepository
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class StrokeViewModel(application: Application) : AndroidViewModel(application) {

    companion object

    private lateinit var bleManager: CueAlertBleManager
    private lateinit var firmwareServiceClient: FirmwareServiceClient
    private lateinit var productRepository: ProductRepository
    private var autoReconnectPausedByUser: Boolean = false

    private lateinit var _bandState: MutableStateFlow<BandState>
    lateinit var bandState: StateFlow<BandState>
        private set
    lateinit var deviceInfo: StateFlow<CueAlertDeviceInfo>
        private set
    private lateinit var _pairableDevices: MutableStateFlow<List<CueAlertScannedDevice>>
    lateinit var pairableDevices: StateFlow<List<CueAlertScannedDevice>>
        private set
    lateinit var pairingScanState: StateFlow<CueAlertDeviceScanState>
        private set
    lateinit var telemetry: StateFlow<CueAlertTelemetry>
        private set
    private lateinit var _ledState: MutableStateFlow<CueAlertLedState>
    lateinit var ledState: StateFlow<CueAlertLedState>
        private set
    lateinit var authState: StateFlow<CueAlertAuthState>
        private set
    private lateinit var _productPreferences: MutableStateFlow<CueAlertProductPreferences>
    lateinit var productPreferences: StateFlow<CueAlertProductPreferences>
        private set
    lateinit var productSettings: StateFlow<CueAlertProductSettings>
        private set
    lateinit var otaStatus: StateFlow<CueAlertOtaStatus>
        private set
    lateinit var firmwareUpdateState: StateFlow<CueAlertFirmwareUpdateState>
        private set
    lateinit var appUpdateState: StateFlow<CueAlertAppUpdateState>
        private set

    lateinit var currentStroke: StateFlow<StrokeData>
        private set
    private lateinit var _strokeHistory: MutableStateFlow<List<StrokeData>>
    lateinit var strokeHistory: StateFlow<List<StrokeData>>
        private set

    fun getAverageStraightness(): Float {
        val history = _strokeHistory.value
        // An empty history gives 0 instead of NaN. For example, straightness 0.8 and 0.6 average
        // to 0.7.
        return if (history.isEmpty()) 0f
        else history.map { it.straightness }.average().toFloat()
    }

    fun getTotalStrokes(): Int = _strokeHistory.value.size

    private lateinit var _selectedTab: MutableStateFlow<Int>
    lateinit var selectedTab: StateFlow<Int>
        private set
    lateinit var diagnosticLogExportFile: StateFlow<File?>
        private set
    lateinit var diagnosticLogExporting: StateFlow<Boolean>
        private set
    private lateinit var _bindReadyDeviceId: MutableStateFlow<String?>
    lateinit var bindReadyDeviceId: StateFlow<String?>
        private set
    fun selectTab(index: Int) {
        _selectedTab.value = index
        // Opening tab 3 re-checks both firmware and app updates every time it is selected.
        if (index == 3) {
            checkFirmwareUpdate()
            checkAppUpdate()
        }
    }

    fun toggleConnection() {
        // Only DISCONNECTED and ERROR start a connection. Every other phase, including ones still
        // in progress, disconnects.
        when (_bandState.value.phase) {
            BandConnectionPhase.DISCONNECTED, BandConnectionPhase.ERROR -> connect()
            else -> disconnect()
        }
    }

    fun connect() {
        autoReconnectPausedByUser = false
        // A blank stored address is passed as null rather than as an empty string.
        bleManager.connect(_productPreferences.value.boundDeviceAddress.takeIf(String::isNotBlank), false)
    }

    fun disconnect() {
        // Sets the user pause flag, which connect() and confirmBindingSuccess() clear.
        autoReconnectPausedByUser = true
        bleManager.disconnect()
    }

    fun setLedAuto() {
        // Only the mode changes. The current colour values are sent back unchanged.
        bleManager.sendLedState(_ledState.value.copy(isManual = false))
    }

    fun setLedManual(red: Int, green: Int, blue: Int) {
        bleManager.sendLedState(
            CueAlertLedState(
                protocolVersion = _ledState.value.protocolVersion,
                isManual = true,
                red = red,
                green = green,
                blue = blue,
            ),
        )
    }

    fun updateUserName(userName: String) {
        val currentProfile = _productPreferences.value.userProfile
        // Without a user ID there is no remote profile to update, so the name is left unchanged.
        if (currentProfile.userId.isBlank()) {
            return
        }
        // A blank or whitespace-only entry keeps the current name instead of clearing it.
        val normalizedUserName = userName.trim().ifBlank { currentProfile.userName }
        val localUpdatedProfile = currentProfile.copy(userName = normalizedUserName)
        // The profile is saved locally before the network call, so the new name shows even if the
        // remote update fails. On success the name returned by the service replaces it.
        productRepository.saveUserProfile(localUpdatedProfile)
        viewModelScope.launch {
            runCatching {
                firmwareServiceClient.updateUserName(
                    serviceBaseUrl = _productPreferences.value.serviceBaseUrl,
                    userId = localUpdatedProfile.userId,
                    userName = normalizedUserName,
                )
            }.onSuccess { remoteUserName ->
                productRepository.saveUserProfile(
                    localUpdatedProfile.copy(userName = remoteUserName),
                )
            }
        }
    }

    fun saveServiceBaseUrl(baseUrl: String) {
        productRepository.saveServiceBaseUrl(baseUrl)
        ensureAutoRegistration()
    }

    fun setUsageTrackingConsent(enabled: Boolean) {
        productRepository.setUsageConsent(enabled)
    }

    fun saveDashboardBiasDisplayRange(biasMaxDeg: Float) {
        productRepository.saveDashboardBiasDisplayRange(biasMaxDeg)
    }

    fun scanPairableDevices() {
        bleManager.scanPairableDevices()
    }

    suspend fun pairSelectedDevice(
        deviceAddress: String,
        deviceId: String,
    ): String? {
        val strings = localizedStrings()
        val normalizedAddress = normalizeMacAddress(deviceAddress)
        if (normalizedAddress.isBlank()) {
            return strings.selectNearbyDeviceFirst
        }
        // May be null if the address was not in the latest scan results. The bind paths still
        // receive it.
        val selectedDevice = _pairableDevices.value.firstOrNull { device ->
            device.address.equals(normalizedAddress, ignoreCase = true)
        }

        // A secure pairing code takes priority and skips the device-ID and address checks below.
        parseSecurePairingCode(deviceId)?.let { secureCredential ->
            return bindSecureDevice(
                normalizedAddress = normalizedAddress,
                selectedDevice = selectedDevice,
                secureCredential = secureCredential,
            )
        }

        val normalizedDeviceId = normalizeLongDeviceId(deviceId)
        if (normalizedDeviceId.isBlank()) {
            return invalidDeviceIdMessage()
        }
        val candidateAddresses = candidateMacAddressesForDeviceId(normalizedDeviceId)
        if (candidateAddresses.isEmpty()) {
            return invalidDeviceIdMessage()
        }
        // The typed ID must map to the address the user selected, compared case-insensitively.
        // Otherwise the ID belongs to a different band.
        val matchedSelectedDevice = candidateAddresses.any { candidate ->
            candidate.equals(normalizedAddress, ignoreCase = true)
        }
        if (!matchedSelectedDevice) {
            return deviceIdMismatchMessage()
        }

        // onSuccess and onFailure are inline, so each return inside them leaves pairSelectedDevice
        // itself. If none fires, the code falls through to plain binding by device ID.
        runCatching {
            firmwareServiceClient.fetchSecureCredentialByDeviceId(
                serviceBaseUrl = _productPreferences.value.serviceBaseUrl,
                deviceId = normalizedDeviceId,
            )
        }.onSuccess { secureCredential ->
            if (secureCredential != null) {
                return bindSecureDevice(
                    normalizedAddress = normalizedAddress,
                    selectedDevice = selectedDevice,
                    secureCredential = secureCredential,
                )
            }
            // With no credential on record, only a device that looks secure is rejected. Any other
            // device continues to plain binding.
            if (isLikelySecureSelectedDevice(selectedDevice)) {
                return secureCredentialNotFoundMessage()
            }
        }.onFailure {
            // A failed lookup blocks only a device that looks secure. Other devices still bind
            // without a credential.
            if (isLikelySecureSelectedDevice(selectedDevice)) {
                return secureCredentialLookupFailedMessage()
            }
        }

        // Reconnect is paused and the bind-ready ID is published before binding. Both are rolled
        // back below if binding fails.
        autoReconnectPausedByUser = true
        _bindReadyDeviceId.value = normalizedDeviceId
        val paired = productRepository.bindDevice(
            bluetoothAddress = normalizedAddress,
            deviceIdCandidate = normalizedDeviceId,
        )
        if (!paired) {
            _bindReadyDeviceId.value = null
            autoReconnectPausedByUser = false
        }
        return if (paired) null else invalidDeviceIdMessage()
    }

    fun bindDeviceById(deviceId: String): Boolean {
        val normalizedDeviceId = normalizeLongDeviceId(deviceId)
        if (normalizedDeviceId.isBlank()) {
            return false
        }
        autoReconnectPausedByUser = true
        _bindReadyDeviceId.value = normalizedDeviceId
        // Same pause-and-rollback pattern as pairSelectedDevice: state is set first and cleared if
        // the repository refuses the ID.
        return productRepository.bindDeviceId(normalizedDeviceId).also { bound ->
            if (!bound) {
                _bindReadyDeviceId.value = null
                autoReconnectPausedByUser = false
            }
        }
    }

    fun unbindCurrentDevice() {
        // Pauses reconnect before disconnecting and dropping the binding.
        autoReconnectPausedByUser = true
        _bindReadyDeviceId.value = null
        bleManager.disconnect()
        productRepository.unbindDevice()
    }

    fun confirmBindingSuccess() {
        _bindReadyDeviceId.value = null
        autoReconnectPausedByUser = false
        // force = true requests a reconnect right after binding is confirmed.
        tryAutoReconnect(force = true)
    }

}

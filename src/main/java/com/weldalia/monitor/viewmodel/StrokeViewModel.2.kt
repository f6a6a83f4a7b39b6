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
import com.weldalia.monitor.data.BandState
import com.weldalia.monitor.data.StrokeData
import com.weldalia.monitor.data.StrokeProfile
import com.weldalia.monitor.product.CueAlertAppUpdateState
import com.weldalia.monitor.product.CueAlertFirmwareUpdateState
import com.weldalia.monitor.product.CueAlertProductPreferences
import com.weldalia.monitor.product.FirmwareServiceClient
import com.weldalia.monitor.product.ProductRepository
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class StrokeViewModel(application: Application) : AndroidViewModel(application) {

    private val bleManager = CueAlertBleManager(application.applicationContext)
    private val productRepository = ProductRepository(application.applicationContext)
    private val firmwareServiceClient = FirmwareServiceClient()

    private val _bandState = MutableStateFlow(BandState())
    val bandState: StateFlow<BandState> = _bandState.asStateFlow()

    private val _deviceInfo = MutableStateFlow(CueAlertDeviceInfo())
    val deviceInfo: StateFlow<CueAlertDeviceInfo> = _deviceInfo.asStateFlow()

    private val _pairableDevices = MutableStateFlow<List<CueAlertScannedDevice>>(emptyList())
    val pairableDevices: StateFlow<List<CueAlertScannedDevice>> = _pairableDevices.asStateFlow()

    private val _pairingScanState = MutableStateFlow(CueAlertDeviceScanState())
    val pairingScanState: StateFlow<CueAlertDeviceScanState> = _pairingScanState.asStateFlow()

    private val _telemetry = MutableStateFlow(CueAlertTelemetry())
    val telemetry: StateFlow<CueAlertTelemetry> = _telemetry.asStateFlow()

    private val _ledState = MutableStateFlow(CueAlertLedState())
    val ledState: StateFlow<CueAlertLedState> = _ledState.asStateFlow()

    private val _authState = MutableStateFlow(CueAlertAuthState())
    val authState: StateFlow<CueAlertAuthState> = _authState.asStateFlow()

    private val _productPreferences = MutableStateFlow(productRepository.preferences.value)
    val productPreferences: StateFlow<CueAlertProductPreferences> = _productPreferences.asStateFlow()

    /**
     * Starts from the cached settings snapshot, or from defaults when nothing has been cached yet.
     */
    private val _productSettings = MutableStateFlow(
        productRepository.preferences.value.cachedSettings ?: CueAlertProductSettings()
    )
    val productSettings: StateFlow<CueAlertProductSettings> = _productSettings.asStateFlow()

    private val _otaStatus = MutableStateFlow(CueAlertOtaStatus())
    val otaStatus: StateFlow<CueAlertOtaStatus> = _otaStatus.asStateFlow()

    /**
     * "--" is shown as the current firmware version until a real one is known.
     */
    private val _firmwareUpdateState = MutableStateFlow(CueAlertFirmwareUpdateState(currentVersion = "--"))
    val firmwareUpdateState: StateFlow<CueAlertFirmwareUpdateState> = _firmwareUpdateState.asStateFlow()

    private val _appUpdateState = MutableStateFlow(
        CueAlertAppUpdateState(
            currentVersionName = appVersionName(),
            currentVersionCode = appVersionCode(),
            packageName = appVersionName()
        )
    )
    val appUpdateState: StateFlow<CueAlertAppUpdateState> = _appUpdateState.asStateFlow()

    private val _currentStroke = MutableStateFlow<StrokeData?>(null)
    val currentStroke: StateFlow<StrokeData?> = _currentStroke.asStateFlow()

    private val _strokeHistory = MutableStateFlow<List<StrokeData>>(
        productRepository.loadStrokeHistory()
    )
    val strokeHistory: StateFlow<List<StrokeData>> = _strokeHistory.asStateFlow()

    private val _selectedTab = MutableStateFlow(0)
    val selectedTab: StateFlow<Int> = _selectedTab.asStateFlow()

    private val _diagnosticLogExportFile = MutableStateFlow<File?>(null)
    val diagnosticLogExportFile: StateFlow<File?> = _diagnosticLogExportFile.asStateFlow()

    private val _diagnosticLogExporting = MutableStateFlow(false)
    val diagnosticLogExporting: StateFlow<Boolean> = _diagnosticLogExporting.asStateFlow()

    private val _bindReadyDeviceId = MutableStateFlow<String?>(null)
    val bindReadyDeviceId: StateFlow<String?> = _bindReadyDeviceId.asStateFlow()

    /**
     * The linked map keeps pending profiles in insertion order.
     */
    private val pendingStrokeProfiles = linkedMapOf<Long, StrokeProfile>()
    private val pendingStrokeProfileChunks = mutableMapOf<Long, PendingStrokeProfileChunks>()

    private var lastBoundAddress: String? = productRepository.preferences.value.boundDeviceAddress
    init {
        // The first history entry is shown as the current stroke at startup. It stays null when
        // the history is empty.
        _currentStroke.value = _strokeHistory.value.firstOrNull()
        viewModelScope.launch {
            bleManager.bandState.collect { state ->
                _bandState.value = state
                // Auth is cleared for any state other than CONNECTED, so an AUTHENTICATED flag
                // never stays visible for a link that is gone.
                if (state.connectionState != com.weldalia.monitor.bluetooth.BleConnectionState.CONNECTED &&
                    _authState.value.state == com.weldalia.monitor.bluetooth.CueAlertAuthState.AUTHENTICATED
                ) {
                    _authState.value = CueAlertAuthState()
                }
                if (state.connectionState == com.weldalia.monitor.bluetooth.BleConnectionState.CONNECTED) {
                    productRepository.updateLastSeen(state.clientAddress)
                    productRepository.updateConnectedAddress(state.clientAddress)
                    // The bind-ready id follows the connected client address and is cleared again
                    // on disconnect or on a change of bound device.
                    _bindReadyDeviceId.value = state.clientAddress
                    ensureIndoorCalibrationState()
                    ensureAutoRegistration()
                } else {
                    productRepository.updateConnectedAddress(null)
                    // The connected address is cleared for every non-CONNECTED state, but OTA
                    // progress, download state and the bind-ready id are reset only on a full
                    // DISCONNECTED. Intermediate states keep them.
                    if (state.connectionState == com.weldalia.monitor.bluetooth.BleConnectionState.DISCONNECTED
                    ) {
                        _otaStatus.value = CueAlertOtaStatus()
                        _appUpdateState.value = _appUpdateState.value.copy(
                            readyToInstall = false,
                            downloadInProgress = false,
                            downloadProgressPercent = 0,
                            installResultMessage = "设备连接后可重新确认安装权限"
                        )
                        _bindReadyDeviceId.value = null
                    }
                }
            }
        }
        viewModelScope.launch {
            bleManager.deviceInfo.collect { info ->
                _deviceInfo.value = info
                // Device info may arrive before or after the connection state, so the calibration
                // and registration checks run here as well, but only while connected.
                if (_bandState.value.connectionState == com.weldalia.monitor.bluetooth.BleConnectionState.CONNECTED) {
                    ensureIndoorCalibrationState()
                    ensureAutoRegistration()
                }
            }
        }
        viewModelScope.launch {
            bleManager.pairableDevices.collect { items ->
                _pairableDevices.value = items
            }
        }
        viewModelScope.launch {
            bleManager.pairingScanState.collect { state ->
                _pairingScanState.value = state
            }
        }
        viewModelScope.launch {
            bleManager.telemetry.collect { telemetryValue ->
                _telemetry.value = telemetryValue
                ensureIndoorCalibrationState()
                handleRemoteAppConfig(telemetryValue)
            }
        }
        viewModelScope.launch {
            bleManager.ledState.collect { ledValue ->
                _ledState.value = ledValue
            }
        }
        viewModelScope.launch {
            bleManager.authState.collect { auth ->
                _authState.value = auth
                refreshIndoorCalibrationState(settings = _productSettings.value, auth = auth)
                ensureAutoRegistration()
                // History refresh and time sync need both a live connection and authentication.
                // Either one alone does nothing.
                if (_bandState.value.connectionState == com.weldalia.monitor.bluetooth.BleConnectionState.CONNECTED &&
                    auth.state == com.weldalia.monitor.bluetooth.CueAlertAuthState.AUTHENTICATED
                ) {
                    refreshDeviceHistory()
                    bleManager.syncTimeToDevice()
                }
            }
        }
        viewModelScope.launch {
            bleManager.productSettings.collect { settings ->
                _productSettings.value = settings
                // Every settings emission is persisted, so the next construction starts from these
                // values instead of defaults.
                productRepository.saveCachedProductSettings(settings)
                refreshIndoorCalibrationState(settings = settings, auth = _authState.value)
                refreshDeviceHistory()
                ensureAutoRegistration()
            }
        }
        viewModelScope.launch {
            bleManager.otaStatus.collect { status ->
                _otaStatus.value = status
                // && binds tighter than ||, so this fires when the OTA is inactive and either
                // reached 100% or ended with a non-blank message. A run still active never
                // triggers a refresh.
                if (!status.active && status.progressPercent >= 100 || (!status.active && status.message.isNullOrBlank().not())) {
                    refreshFirmwareUpdate(forceReload = false)
                }
            }
        }
        viewModelScope.launch {
            bleManager.strokeEvents.collect { event ->
                handleStrokeEvent(event)
            }
        }
        viewModelScope.launch {
            bleManager.strokeProfileEvents.collect { event ->
                handleStrokeProfileEvent(event)
            }
        }
        viewModelScope.launch {
            productRepository.preferences.collect { preferences ->
                _productPreferences.value = preferences
                // Per-device state is reset only when the bound address changes. An emission
                // carrying the address seeded into lastBoundAddress at construction resets
                // nothing.
                if (preferences.boundDeviceAddress != lastBoundAddress) {
                    lastBoundAddress = preferences.boundDeviceAddress
                    _diagnosticLogExporting.value = false
                    _diagnosticLogExportFile.value = null
                    _pairableDevices.value = emptyList()
                    _otaStatus.value = CueAlertOtaStatus()
                    _appUpdateState.value = _appUpdateState.value.copy(
                        pageLoading = false,
                        readyToInstall = false,
                        checking = false,
                        cloudVersionName = null,
                        downloadInProgress = false,
                        downloadProgressPercent = 0,
                        changelog = null,
                        packageName = appVersionName(),
                        statusMessage = "等待连接设备",
                        installResultMessage = "设备连接后可重新确认安装权限"
                    )
                    _bindReadyDeviceId.value = null
                    // After a device change, firmware, calibration, app-update and registration
                    // state are all recomputed against the new binding without forcing a reload.
                    refreshFirmwareUpdate(forceReload = false)
                    refreshIndoorCalibrationState(settings = _productSettings.value, auth = _authState.value)
                    refreshAppUpdate(forceReload = false)
                    ensureAutoRegistration()
                }
            }
        }
        // Forced reconnect shortly after start, then periodic reconnect attempts.
        viewModelScope.launch {
            // The first attempt is forced after 1.2 s. Later attempts are unforced, every 20 s,
            // until viewModelScope is cancelled when the ViewModel is cleared.
            delay(1200)
            tryAutoReconnect(force = true)
            while (true) {
                delay(20_000)
                tryAutoReconnect()
            }
        }
        // This runs once at construction, before any collector has necessarily emitted, so
        // registration is checked even if no device event ever arrives.
        ensureAutoRegistration()
    }

}

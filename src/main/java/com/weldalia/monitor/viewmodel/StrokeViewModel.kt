package com.weldalia.monitor.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.weldalia.monitor.BuildConfig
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
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class StrokeViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        private const val DEFAULT_APP_SERVICE_BASE_URL = "https://www.product-service.example"
        private const val APP_VERSION = "1.4.31-product"
        /**
         * 20_000 ms is 20 seconds.
         */
        private const val AUTO_RECONNECT_INTERVAL_MS = 20_000L
        /**
         * Standard MIME type for Android package archives.
         */
        private const val APK_MIME_TYPE = "application/vnd.android.package-archive"
    }

    private val bleManager = CueAlertBleManager(application)
    private var autoReconnectPausedByUser = false
    private var lastAutoReconnectAttemptAt = 0L
    private var wasConnected = false
    private val productRepository = ProductRepository(application)
    /**
     * ifBlank falls back to the default URL when the build value is empty or whitespace only, so
     * the client never gets a blank base URL.
     */
    private val firmwareServiceClient = FirmwareServiceClient(
        baseUrl = BuildConfig.APP_SERVICE_BASE_URL.ifBlank { DEFAULT_APP_SERVICE_BASE_URL }
    )

    /**
     * Each private MutableStateFlow is exposed only as a read-only StateFlow, so writes happen
     * inside this view model and the UI just observes.
     */
    private val _bandState = MutableStateFlow(BandState())
    val bandState: StateFlow<BandState> = _bandState
    private val _deviceInfo = MutableStateFlow(CueAlertDeviceInfo())
    val deviceInfo: StateFlow<CueAlertDeviceInfo> = _deviceInfo
    private val _pairableDevices = MutableStateFlow<List<CueAlertScannedDevice>>(emptyList())
    val pairableDevices: StateFlow<List<CueAlertScannedDevice>> = _pairableDevices
    private val _pairingScanState = MutableStateFlow(CueAlertDeviceScanState())
    val pairingScanState: StateFlow<CueAlertDeviceScanState> = _pairingScanState
    private val _telemetry = MutableStateFlow(CueAlertTelemetry())
    val telemetry: StateFlow<CueAlertTelemetry> = _telemetry
    private val _ledState = MutableStateFlow(CueAlertLedState())
    val ledState: StateFlow<CueAlertLedState> = _ledState
    private val _authState = MutableStateFlow(CueAlertAuthState())
    val authState: StateFlow<CueAlertAuthState> = _authState
    private val _productPreferences = MutableStateFlow(CueAlertProductPreferences())
    val productPreferences: StateFlow<CueAlertProductPreferences> = _productPreferences
    private val _productSettings = MutableStateFlow(CueAlertProductSettings())
    val productSettings: StateFlow<CueAlertProductSettings> = _productSettings
    private val _otaStatus = MutableStateFlow(CueAlertOtaStatus())
    val otaStatus: StateFlow<CueAlertOtaStatus> = _otaStatus
    private val _firmwareUpdateState = MutableStateFlow(CueAlertFirmwareUpdateState())
    val firmwareUpdateState: StateFlow<CueAlertFirmwareUpdateState> = _firmwareUpdateState
    /**
     * The current version shown for app updates comes from APP_VERSION in the companion object.
     */
    private val _appUpdateState = MutableStateFlow(CueAlertAppUpdateState(currentVersion = APP_VERSION))
    val appUpdateState: StateFlow<CueAlertAppUpdateState> = _appUpdateState

    private val _currentStroke = MutableStateFlow(StrokeData())
    val currentStroke: StateFlow<StrokeData> = _currentStroke
    private val _strokeHistory = MutableStateFlow<List<StrokeData>>(emptyList())
    val strokeHistory: StateFlow<List<StrokeData>> = _strokeHistory
    /**
     * Tab index starting at 0, the first tab.
     */
    private val _selectedTab = MutableStateFlow(0)
    val selectedTab: StateFlow<Int> = _selectedTab
    /**
     * Stays null until an exported log file is available.
     */
    private val _diagnosticLogExportFile = MutableStateFlow<File?>(null)
    val diagnosticLogExportFile: StateFlow<File?> = _diagnosticLogExportFile
    private val _diagnosticLogExporting = MutableStateFlow(false)
    val diagnosticLogExporting: StateFlow<Boolean> = _diagnosticLogExporting

    /**
     * Null while no device id is ready to bind.
     */
    private val _bindReadyDeviceId = MutableStateFlow<String?>(null)
    val bindReadyDeviceId: StateFlow<String?> = _bindReadyDeviceId

    /**
     * linkedMapOf keeps insertion order, so iterating these maps visits entries in the order they
     * were added, oldest first.
     */
    private val pendingStrokeProfiles = linkedMapOf<Long, StrokeProfile>()
    private val pendingStrokeProfileChunks = linkedMapOf<Long, PendingStrokeProfileChunks>()
    private var lastBoundAddress: String? = null

}

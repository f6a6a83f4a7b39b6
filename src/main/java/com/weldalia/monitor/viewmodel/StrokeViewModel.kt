/*
 * Acts as the Android view model that connects the Bluetooth band manager, the product repository
 * and a remote service client to the UI. At construction it restores stroke history and starts one
 * collector per manager or repository flow, each mirroring values into its own MutableStateFlow.
 * It also starts a loop that keeps reconnecting to the bound band. User actions such as pairing by
 * address, device ID or QR payload, pushing settings, firmware and app updates, and diagnostic log
 * export run in viewModelScope and report progress only by rewriting the exposed state flows.
 * Firmware installs read the release chosen by a prior checkFirmwareUpdate, so a check has to run
 * before an install can succeed. The fields autoReconnectPausedByUser and _bindReadyDeviceId link
 * the pairing methods to the reconnect logic.
 */
package com.weldalia.monitor.viewmodel

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.weldalia.monitor.bluetooth.CueAlertAuthState
import com.weldalia.monitor.bluetooth.CueAlertBleManager
import com.weldalia.monitor.bluetooth.CueAlertDeviceInfo
import com.weldalia.monitor.bluetooth.CueAlertDeviceScanState
import com.weldalia.monitor.bluetooth.CueAlertHapticProfile
import com.weldalia.monitor.bluetooth.CueAlertHapticSlot
import com.weldalia.monitor.bluetooth.CueAlertLedState
import com.weldalia.monitor.bluetooth.CueAlertOtaStatus
import com.weldalia.monitor.bluetooth.CueAlertProductSettings
import com.weldalia.monitor.bluetooth.CueAlertScannedDevice
import com.weldalia.monitor.bluetooth.CueAlertStrokeEvent
import com.weldalia.monitor.bluetooth.CueAlertStrokeProfileEvent
import com.weldalia.monitor.bluetooth.CueAlertTelemetry
import com.weldalia.monitor.bluetooth.defaultBiasConfig
import com.weldalia.monitor.bluetooth.defaultBiasModelThresholdMilli
import com.weldalia.monitor.bluetooth.defaultHapticProfiles
import com.weldalia.monitor.bluetooth.defaultLedProfiles
import com.weldalia.monitor.bluetooth.defaultStrokeModelThresholdMilli
import com.weldalia.monitor.bluetooth.isCueAlertOtaPowerReady
import com.weldalia.monitor.data.BandConnectionPhase
import com.weldalia.monitor.data.BandState
import com.weldalia.monitor.data.StrokeData
import com.weldalia.monitor.data.StrokeProfile
import com.weldalia.monitor.i18n.AppStrings
import com.weldalia.monitor.i18n.appStrings
import com.weldalia.monitor.product.CueAlertAppRelease
import com.weldalia.monitor.product.CueAlertAppUpdateState
import com.weldalia.monitor.product.CueAlertFirmwareRelease
import com.weldalia.monitor.product.CueAlertFirmwareUpdateState
import com.weldalia.monitor.product.CueAlertProductPreferences
import com.weldalia.monitor.product.CueAlertSecureDeviceCredential
import com.weldalia.monitor.product.FirmwareServiceClient
import com.weldalia.monitor.product.ProductRepository
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import java.util.BitSet
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Address and display name pair that is the element type of the _pairedDevices and _scannedDevices
 * lists.
 */
data class PairedBluetoothDevice(
    val address: String,
    val name: String
)

/**
 * Owns the band manager for its whole lifetime: the manager is created with the view model and
 * closed in onCleared.
 */
class StrokeViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        private const val DEFAULT_APP_SERVICE_BASE_URL = "https://www.product-service.example"
        private const val APP_VERSION = "1.4.31-product"
        /**
         * The init loop uses this as its sleep interval, and tryAutoReconnect uses it as the
         * minimum gap between non-forced attempts, so both pace reconnects at the same 20 s rate.
         */
        private const val AUTO_RECONNECT_INTERVAL_MS = 20_000L
        /**
         * The 360 samples that the curve reconstruction looks back, plus a stroke of up to 2 s at 200 Hz.
         */
        internal const val TELEMETRY_CURVE_SAMPLE_LIMIT = 360 + 400
        private const val APK_MIME_TYPE = "application/vnd.android.package-archive"
        const val TAG = "StrokeViewModel"
        /**
         * Preference key for the stroke speed threshold in cm/s; the default of 250 lies inside
         * the 80 to 500 bounds declared below it.
         */
        const val PREF_KEY_STROKE_SPEED_THRESHOLD = "stroke_speed_threshold_cm_s"
        const val DEFAULT_STROKE_SPEED_THRESHOLD_CM_S = 250
        const val STROKE_SPEED_THRESHOLD_MIN_CM_S = 80
        const val STROKE_SPEED_THRESHOLD_MAX_CM_S = 500
        const val PREF_KEY_LAST_REALTIME_ENABLED_FIRMWARE = "last_realtime_enabled_firmware"
        const val FILLER_STROKE_DESCRIPTION = "自動補齊"
        /**
         * QR payloads that begin with this prefix, in any letter case, carry base64url-encoded
         * JSON after the first colon; parseSecurePairingCode decodes them.
         */
        private const val SECURE_PAIRING_PREFIX = "cuealert-secure:"
    }

    /**
     * Built from the application context rather than an activity, so the manager is not tied to
     * any one screen; onCleared closes it.
     */
    internal val bleManager = CueAlertBleManager(application.applicationContext)
    /**
     * Set by disconnect, unbind and the start of every binding attempt; while true, only forced
     * tryAutoReconnect calls go through. connect, confirmBindingSuccess and failed bindings set it
     * back to false.
     */
    internal var autoReconnectPausedByUser = false
    /**
     * Epoch milliseconds of the last connect attempt made by tryAutoReconnect; starting at 0 lets
     * the first attempt pass the throttle.
     */
    private var lastAutoReconnectAttemptAt = 0L
    internal var wasConnected = false
    internal val productRepository = ProductRepository(application.applicationContext)
    /**
     * Single client for every network call here: user registration and renaming, firmware and app
     * release lookup, downloads, activation and usage reports.
     */
    private val firmwareServiceClient = FirmwareServiceClient()

    /**
     * Each MutableStateFlow is exposed only as a read-only StateFlow, so writes happen inside this
     * view model and its collectors, and the UI just observes.
     */
    internal val _bandState = MutableStateFlow(BandState())
    val bandState: StateFlow<BandState> = _bandState.asStateFlow()

    internal val _deviceInfo = MutableStateFlow(CueAlertDeviceInfo())
    val deviceInfo: StateFlow<CueAlertDeviceInfo> = _deviceInfo.asStateFlow()

    internal val _pairableDevices = MutableStateFlow<List<CueAlertScannedDevice>>(emptyList())
    val pairableDevices: StateFlow<List<CueAlertScannedDevice>> = _pairableDevices.asStateFlow()

    internal val _pairingScanState = MutableStateFlow(CueAlertDeviceScanState())
    val pairingScanState: StateFlow<CueAlertDeviceScanState> = _pairingScanState.asStateFlow()

    internal val _telemetry = MutableStateFlow(CueAlertTelemetry())
    val telemetry: StateFlow<CueAlertTelemetry> = _telemetry.asStateFlow()

    internal val _ledState = MutableStateFlow(CueAlertLedState())
    val ledState: StateFlow<CueAlertLedState> = _ledState.asStateFlow()

    internal val _authState = MutableStateFlow(CueAlertAuthState())
    val authState: StateFlow<CueAlertAuthState> = _authState.asStateFlow()

    /**
     * Seeded synchronously from the repository so the first frame sees the stored preferences;
     * PreferencesCollector receives every later preferences value.
     */
    internal val _productPreferences = MutableStateFlow(productRepository.preferences.value)
    val productPreferences: StateFlow<CueAlertProductPreferences> = _productPreferences.asStateFlow()

    /**
     * Starts from the cached settings, if any, so the UI shows the last known band configuration
     * before the band reports its own.
     */
    internal val _productSettings = MutableStateFlow(
        productRepository.preferences.value.cachedSettings ?: CueAlertProductSettings()
    )
    val productSettings: StateFlow<CueAlertProductSettings> = _productSettings.asStateFlow()

    internal val _otaStatus = MutableStateFlow(CueAlertOtaStatus())
    val otaStatus: StateFlow<CueAlertOtaStatus> = _otaStatus.asStateFlow()

    /**
     * "--" marks an unknown version; normalizedFirmwareVersion returns the same marker and
     * isNewerVersion treats it specially.
     */
    private val _firmwareUpdateState = MutableStateFlow(CueAlertFirmwareUpdateState(currentVersion = "--"))
    val firmwareUpdateState: StateFlow<CueAlertFirmwareUpdateState> = _firmwareUpdateState.asStateFlow()

    /**
     * Filled at construction from the installed package info, through appVersionName and
     * appVersionCode.
     */
    private val _appUpdateState = MutableStateFlow(
        CueAlertAppUpdateState(
            currentVersion = appVersionName(),
            currentVersionCode = appVersionCode(),
        )
    )
    val appUpdateState: StateFlow<CueAlertAppUpdateState> = _appUpdateState.asStateFlow()

    internal val _currentStroke = MutableStateFlow<StrokeData?>(null)
    val currentStroke: StateFlow<StrokeData?> = _currentStroke.asStateFlow()

    /**
     * History is loaded synchronously from the repository during construction; init then points
     * _currentStroke at its first entry.
     */
    internal val _strokeHistory = MutableStateFlow<List<StrokeData>>(
        productRepository.loadStrokeHistory()
    )
    val strokeHistory: StateFlow<List<StrokeData>> = _strokeHistory.asStateFlow()

    /**
     * Index of the visible tab; selecting index 3 triggers both update checks.
     */
    private val _selectedTab = MutableStateFlow(0)
    val selectedTab: StateFlow<Int> = _selectedTab.asStateFlow()

    /**
     * Non-null once a CSV export has been written to the cache directory; the UI clears it with
     * clearDiagnosticLogExportFile.
     */
    private val _diagnosticLogExportFile = MutableStateFlow<File?>(null)
    val diagnosticLogExportFile: StateFlow<File?> = _diagnosticLogExportFile.asStateFlow()

    /**
     * True while an export coroutine runs; exportDeviceDiagnosticLog returns early while it is
     * set.
     */
    private val _diagnosticLogExporting = MutableStateFlow(false)
    val diagnosticLogExporting: StateFlow<Boolean> = _diagnosticLogExporting.asStateFlow()

    /**
     * Non-null while a binding waits for confirmBindingSuccess; it holds the normalized 15-digit
     * ID, or for QR binding the credential's BLE name, device number or UUID.
     */
    internal val _bindReadyDeviceId = MutableStateFlow<String?>(null)
    val bindReadyDeviceId: StateFlow<String?> = _bindReadyDeviceId.asStateFlow()

    private val _bluetoothError = MutableStateFlow(false)
    private val _connectedAddress = MutableStateFlow<String?>(null)
    private val _pairedDevices = MutableStateFlow<List<PairedBluetoothDevice>>(emptyList())
    private val _scannedDevices = MutableStateFlow<List<PairedBluetoothDevice>>(emptyList())
    private val _isBusy = MutableStateFlow(false)
    private val _isScanning = MutableStateFlow(false)

    internal val pendingStrokeProfiles = linkedMapOf<Long, StrokeProfile>()
    // Partially received multi-chunk stroke profiles, keyed by event sequence in arrival order.
    private val pendingStrokeProfileChunks = LinkedHashMap<Long, PendingStrokeProfileChunks>()
    // Recent telemetry acceleration, oldest first, for rebuilding a stroke's flat curves.
    internal val telemetryCurveSamples = ArrayDeque<TelemetryCurveSample>()

    /**
     * Starts from the bound address stored in preferences.
     */
    internal var lastBoundAddress: String? = productRepository.preferences.value.boundDeviceAddress
    init {
        // Set before any collector starts, so the first stroke shown is the first entry of the
        // restored history, or null when history is empty.
        _currentStroke.value = _strokeHistory.value.firstOrNull()
        // Each flow is collected by its own collector for as long as the view model lives.
        viewModelScope.launch { bleManager.bandState.collect(BandStateCollector(this@StrokeViewModel)) }
        viewModelScope.launch { bleManager.deviceInfo.collect(DeviceInfoCollector(this@StrokeViewModel)) }
        viewModelScope.launch { bleManager.pairableDevices.collect(PairableDevicesCollector(this@StrokeViewModel)) }
        viewModelScope.launch { bleManager.pairingScanState.collect(PairingScanStateCollector(this@StrokeViewModel)) }
        viewModelScope.launch { bleManager.telemetry.collect(TelemetryCollector(this@StrokeViewModel)) }
        viewModelScope.launch { bleManager.ledState.collect(LedStateCollector(this@StrokeViewModel)) }
        viewModelScope.launch { bleManager.authState.collect(AuthStateCollector(this@StrokeViewModel)) }
        viewModelScope.launch { bleManager.productSettings.collect(ProductSettingsCollector(this@StrokeViewModel)) }
        viewModelScope.launch { bleManager.otaStatus.collect(OtaStatusCollector(this@StrokeViewModel)) }
        viewModelScope.launch { bleManager.strokeEvents.collect(StrokeEventCollector(this@StrokeViewModel)) }
        viewModelScope.launch { bleManager.strokeProfileEvents.collect(StrokeProfileEventCollector(this@StrokeViewModel)) }
        // Keeps _productPreferences in step with the repository, so values saved through
        // productRepository reach this view model through this collector.
        viewModelScope.launch { productRepository.preferences.collect(PreferencesCollector(this@StrokeViewModel)) }
        // Forced reconnect shortly after start, then periodic reconnect attempts.
        viewModelScope.launch {
            // The first attempt waits 1.2 s after construction and is forced, so it ignores
            // autoReconnectPausedByUser and the 20 s throttle.
            delay(1200)
            tryAutoReconnect(force = true)
            // Runs until viewModelScope is cancelled when the view model is cleared; each later
            // attempt is unforced and respects the pause flag.
            while (true) {
                delay(AUTO_RECONNECT_INTERVAL_MS)
                tryAutoReconnect()
            }
        }
        // Registration reads the preferences present when its coroutine starts and gives up at
        // once if no app instance ID is stored.
        ensureAutoRegistration()
    }

    /**
     * Plain mean of the straightness values in the history; for example 0.8 and 0.6 give 0.7, and
     * an empty history gives 0.
     */
    fun getAverageStraightness(): Float {
        val history = _strokeHistory.value
        return if (history.isEmpty()) 0f
        else history.map { it.straightness }.average().toFloat()
    }

    fun getTotalStrokes(): Int = _strokeHistory.value.size

    /**
     * Tab 3 starts a firmware check and an app check every time it is selected, not only the first
     * time.
     */
    fun selectTab(index: Int) {
        _selectedTab.value = index
        if (index == 3) {
            checkFirmwareUpdate()
            checkAppUpdate()
        }
    }

    fun toggleConnection() {
        // DISCONNECTED and ERROR start a connection; every other phase, including connecting or
        // scanning, disconnects.
        when (_bandState.value.phase) {
            BandConnectionPhase.DISCONNECTED, BandConnectionPhase.ERROR -> connect()
            else -> disconnect()
        }
    }

    fun connect() {
        // Clears the user pause so the periodic loop may reconnect again later; a blank bound
        // address is passed as null.
        autoReconnectPausedByUser = false
        bleManager.connect(_productPreferences.value.boundDeviceAddress.takeIf(String::isNotBlank), false)
    }

    fun disconnect() {
        // Pausing keeps the periodic reconnect loop from undoing a disconnect the user asked for.
        autoReconnectPausedByUser = true
        bleManager.disconnect()
    }

    fun setLedAuto() {
        // Keeps the current protocol version and colours and only clears the manual flag.
        bleManager.sendLedState(_ledState.value.copy(manualEnabled = false))
    }

    fun setLedManual(red: Int, green: Int, blue: Int) {
        // Builds a fresh state that keeps only the protocol version of the current one, so any
        // other field of the current state falls back to its CueAlertLedState default.
        bleManager.sendLedState(
            CueAlertLedState(
                protocolVersion = _ledState.value.protocolVersion,
                manualEnabled = true,
                red = red,
                green = green,
                blue = blue,
            ),
        )
    }

    /**
     * Saves the trimmed name locally first, then asks the service; a service reply overwrites the
     * local name, and a failed call keeps the local one. Blank input keeps the existing name, and
     * without a userId nothing happens.
     */
    fun updateUserName(userName: String) {
        val currentProfile = _productPreferences.value.userProfile
        if (currentProfile.userId.isBlank()) {
            return
        }
        val normalizedUserName = userName.trim().ifBlank { currentProfile.userName }
        val localUpdatedProfile = currentProfile.copy(userName = normalizedUserName)
        productRepository.saveUserProfile(localUpdatedProfile)
        viewModelScope.launch {
            runCatching {
                firmwareServiceClient.updateUserName(
                    baseUrl = _productPreferences.value.serviceBaseUrl,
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

    /**
     * Registration runs again after the save; it reads serviceBaseUrl from _productPreferences
     * when its coroutine starts.
     */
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

    /**
     * Returns null on success or a localized message for the UI. A secure QR payload is bound
     * directly; otherwise the 15-digit ID must map to the chosen address, the service is asked for
     * a secure credential, and a plain binding happens only when no credential exists and the
     * device does not look secure.
     */
    suspend fun pairSelectedDevice(
        deviceAddress: String,
        deviceId: String,
    ): String? {
        val strings = localizedStrings()
        // Accepts colon or dash separators in any letter case, for example "aa-bb-cc-dd-ee-ff"
        // becomes "AA:BB:CC:DD:EE:FF"; anything that is not six hex pairs becomes blank.
        val normalizedAddress = normalizeMacAddress(deviceAddress)
        if (normalizedAddress.isBlank()) {
            return strings.selectNearbyDeviceFirst
        }
        // May be null when the address is not in the last scan result; bindSecureDevice then skips
        // its name check.
        val selectedDevice = _pairableDevices.value.firstOrNull { device ->
            device.address.equals(normalizedAddress, ignoreCase = true)
        }

        // A parsable QR credential takes precedence over reading the input as a numeric device ID.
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
        // The ID is read as a decimal MAC value and its address plus two is also accepted; for
        // example "000000000000255" yields 00:00:00:00:00:FF and 00:00:00:00:01:01.
        val candidateAddresses = candidateMacAddressesForDeviceId(normalizedDeviceId)
        if (candidateAddresses.isEmpty()) {
            return invalidDeviceIdMessage()
        }
        // The selected band matches when its address equals either candidate, ignoring case.
        val matchedSelectedDevice = candidateAddresses.any { candidate ->
            candidate.equals(normalizedAddress, ignoreCase = true)
        }
        if (!matchedSelectedDevice) {
            return deviceIdMismatchMessage()
        }

        // The returns inside onSuccess and onFailure leave pairSelectedDevice itself, because both
        // are inline; reaching the plain binding below means no credential was used.
        runCatching {
            firmwareServiceClient.fetchSecureCredentialByDeviceId(
                baseUrl = _productPreferences.value.serviceBaseUrl,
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
            // The service knows no credential, yet the advertised name looks like a secure band,
            // so plain binding is refused.
            if (isLikelySecureSelectedDevice(selectedDevice)) {
                return secureCredentialNotFoundMessage()
            }
        }.onFailure {
            // A failed lookup blocks only bands whose names look secure; any other band falls
            // through to plain ID binding.
            if (isLikelySecureSelectedDevice(selectedDevice)) {
                return secureCredentialLookupFailedMessage()
            }
        }

        // Pausing stops the periodic loop from connecting until confirmBindingSuccess clears the
        // pause with a forced attempt; a failed bind restores both values.
        autoReconnectPausedByUser = true
        _bindReadyDeviceId.value = normalizedDeviceId
        val paired = productRepository.bindDevice(
            deviceAddress = normalizedAddress,
            deviceId = normalizedDeviceId,
        )
        if (!paired) {
            _bindReadyDeviceId.value = null
            autoReconnectPausedByUser = false
        }
        return if (paired) null else invalidDeviceIdMessage()
    }

    /**
     * Binds by ID alone, without matching any scanned address; the pause and ready ID follow the
     * same set, then roll back on failure, pattern as pairSelectedDevice.
     */
    fun bindDeviceById(deviceId: String): Boolean {
        val normalizedDeviceId = normalizeLongDeviceId(deviceId)
        if (normalizedDeviceId.isBlank()) {
            return false
        }
        autoReconnectPausedByUser = true
        _bindReadyDeviceId.value = normalizedDeviceId
        return productRepository.bindDeviceId(normalizedDeviceId).also { bound ->
            if (!bound) {
                _bindReadyDeviceId.value = null
                autoReconnectPausedByUser = false
            }
        }
    }

    /**
     * Pauses first so no reconnect starts between the disconnect and the repository unbind; once
     * the bound address is blank, tryAutoReconnect returns early regardless.
     */
    fun unbindCurrentDevice() {
        autoReconnectPausedByUser = true
        _bindReadyDeviceId.value = null
        bleManager.disconnect()
        productRepository.unbindDevice()
    }

    /**
     * Ends the pending binding and makes a forced reconnect attempt, which ignores the 20 s
     * throttle.
     */
    fun confirmBindingSuccess() {
        _bindReadyDeviceId.value = null
        autoReconnectPausedByUser = false
        tryAutoReconnect(force = true)
    }

    fun previewHapticOnDevice(slot: CueAlertHapticSlot, profile: CueAlertHapticProfile) {
        viewModelScope.launch {
            bleManager.previewDeviceHaptic(slot, profile)
        }
    }

    /**
     * Returns false without sending when the band is disconnected. The device number always comes
     * from current settings, so a caller cannot change it, and local state and cache change only
     * after the band accepts.
     */
    suspend fun applyProductSettings(settings: CueAlertProductSettings): Boolean {
        if (!_bandState.value.isConnected) return false
        val nextSettings = settings.copy(deviceNumber = _productSettings.value.deviceNumber)
        val accepted = bleManager.sendProductSettings(nextSettings)
        if (accepted) {
            _productSettings.value = nextSettings
            productRepository.cacheProductSettings(nextSettings)
        }
        return accepted
    }

    /**
     * Fire-and-forget wrapper; the accepted flag returned by applyProductSettings is discarded.
     */
    fun saveProductSettings(settings: CueAlertProductSettings) {
        viewModelScope.launch {
            applyProductSettings(settings)
        }
    }

    fun restoreDefaultProductSettings() {
        // Resets haptic, LED, bias and model threshold values to defaults while keeping settings
        // version, operating mode and device number from the current settings.
        val defaults = CueAlertProductSettings(
            settingsVersion = _productSettings.value.settingsVersion,
            operatingMode = _productSettings.value.operatingMode,
            deviceNumber = _productSettings.value.deviceNumber,
            hapticProfiles = defaultHapticProfiles(),
            ledProfiles = defaultLedProfiles(),
            biasConfig = defaultBiasConfig(),
            strokeModelThresholdMilli = defaultStrokeModelThresholdMilli(),
            biasModelThresholdMilli = defaultBiasModelThresholdMilli(),
        )
        viewModelScope.launch {
            applyProductSettings(defaults)
        }
    }

    /**
     * Refreshes device info first when connected, so version and model are current, then clears
     * prior results and queries the service. Only releases whose model matches the band are kept,
     * and latestRelease is kept only when it is newer than the running firmware.
     */
    fun checkFirmwareUpdate() {
        viewModelScope.launch {
            val strings = localizedStrings()
            val serviceBaseUrl = _productPreferences.value.serviceBaseUrl
            if (_bandState.value.isConnected) {
                bleManager.refreshDeviceInfo(attempts = 4, delayMillis = 500L)
            }
            val currentHardwareModel = currentHardwareModel()
            val currentVersion = normalizedFirmwareVersion()
            _firmwareUpdateState.update {
                it.copy(
                    checking = true,
                    currentVersion = currentVersion,
                    latestRelease = null,
                    availableReleases = emptyList(),
                    selectedReleaseId = null,
                    updating = false,
                    phaseLabel = firmwarePhaseChecking(),
                    errorMessage = null,
                )
            }
            // A failure of the latest-release call fails the whole check, while a failure of the
            // list call only yields an empty list.
            runCatching {
                val latestRelease = firmwareServiceClient.fetchLatestFirmware(serviceBaseUrl, currentHardwareModel)
                val availableReleases = runCatching {
                    firmwareServiceClient.fetchAvailableFirmwareReleases(serviceBaseUrl, currentHardwareModel)
                }.getOrDefault(emptyList())
                availableReleases to latestRelease
            }.onSuccess { (availableReleases, latestRelease) ->
                val compatibleReleases = availableReleases.filter { isReleaseCompatible(it, currentHardwareModel) }
                val compatibleLatestRelease = latestRelease?.takeIf { isReleaseCompatible(it, currentHardwareModel) }
                // For example current "1.2.0" and latest "1.3" give an update; current "1.3" and
                // latest "1.3.0" compare equal and give none.
                val updateAvailable = compatibleLatestRelease?.takeIf { isNewerVersion(it.version, currentVersion) }
                // Preselects the newer latest release, or else the first compatible listed
                // release.
                val selectedReleaseId = updateAvailable?.id ?: compatibleReleases.firstOrNull()?.id
                // Explains a block only when the server offered a latest release built for a
                // different model.
                val hardwareModelMessage = if (latestRelease != null && compatibleLatestRelease == null) {
                    firmwareIncompatibleHardwareModelMessage(latestRelease.hardwareModel, currentHardwareModel)
                } else {
                    null
                }
                _firmwareUpdateState.update {
                    it.copy(
                        checking = false,
                        latestRelease = updateAvailable,
                        availableReleases = compatibleReleases,
                        selectedReleaseId = selectedReleaseId,
                        updating = false,
                        phaseLabel = when {
                            // Either a newer release or any compatible listed release makes the
                            // phase Ready; an incompatible latest release gives Blocked; otherwise
                            // the phase is up to date.
                            updateAvailable != null -> firmwarePhaseReady()
                            compatibleReleases.isNotEmpty() -> firmwarePhaseReady()
                            latestRelease != null && compatibleLatestRelease == null -> firmwarePhaseBlocked()
                            else -> strings.upToDate
                        },
                        errorMessage = hardwareModelMessage,
                    )
                }
            }.onFailure { error ->
                _firmwareUpdateState.update {
                    // Keeps the cleared release fields from the reset above and only ends checking
                    // with the failure text.
                    it.copy(
                        checking = false,
                        phaseLabel = firmwarePhaseFailed(),
                        errorMessage = error.message,
                    )
                }
            }
        }
    }

    fun selectManualFirmwareRelease(releaseId: String?) {
        // While a check or install is running, the current label and error are left alone;
        // otherwise any error is cleared.
        _firmwareUpdateState.update { current ->
            val normalizedId = releaseId?.trim().orEmpty()
            // A blank or null id clears the selection. An id not in availableReleases is still
            // stored, but manualSelectionEnabled is false for it.
            val hasSelectableRelease = normalizedId.isNotBlank() && current.availableReleases.any { it.id == normalizedId }
            current.copy(
                selectedReleaseId = normalizedId.ifBlank { null },
                manualSelectionEnabled = hasSelectableRelease,
                phaseLabel = when {
                    current.checking || current.updating -> current.phaseLabel
                    hasSelectableRelease -> firmwarePhaseReady()
                    current.latestRelease != null -> firmwarePhaseReady()
                    current.availableReleases.isNotEmpty() -> firmwarePhaseReady()
                    else -> localizedStrings().upToDate
                },
                errorMessage = if (current.checking || current.updating) current.errorMessage else null
            )
        }
    }

    fun checkAppUpdate() {
        viewModelScope.launch {
            val strings = localizedStrings()
            // Derives the app service root from the firmware service URL; see
            // resolveAppServiceBaseUrl.
            val serviceBaseUrl = resolveAppServiceBaseUrl(_productPreferences.value.serviceBaseUrl)
            val currentVersionName = appVersionName()
            val currentVersionCode = appVersionCode()
            _appUpdateState.update {
                it.copy(
                    checking = true,
                    downloading = false,
                    currentVersion = currentVersionName,
                    currentVersionCode = currentVersionCode,
                    latestRelease = null,
                    updateAvailable = false,
                    progress = 0f,
                    phaseLabel = appUpdatePhaseChecking(),
                    errorMessage = null
                )
            }
            runCatching {
                firmwareServiceClient.fetchLatestAppRelease(serviceBaseUrl)
            }.onSuccess { release ->
                // A release without a package name is accepted as matching this app.
                val packageMatches = release?.packageName
                    ?.takeIf { it.isNotBlank() }
                    ?.equals(getApplication<Application>().packageName, ignoreCase = true)
                    ?: true
                // An update needs a release, a matching package and a newer version code or, with
                // equal codes, a newer version name.
                val updateAvailable = release != null &&
                    packageMatches &&
                    isAppReleaseNewer(release, currentVersionName, currentVersionCode)
                _appUpdateState.update {
                    it.copy(
                        checking = false,
                        latestRelease = release,
                        updateAvailable = updateAvailable,
                        phaseLabel = when {
                            updateAvailable -> appUpdatePhaseReady()
                            // A package mismatch reports Failed with an explanatory message, even
                            // though the release is still stored as latestRelease.
                            release != null && !packageMatches -> appUpdatePhaseFailed()
                            else -> strings.upToDate
                        },
                        errorMessage = if (release != null && !packageMatches) {
                            appUpdatePackageMismatchMessage(release.packageName)
                        } else {
                            null
                        }
                    )
                }
            }.onFailure { error ->
                _appUpdateState.update {
                    it.copy(
                        checking = false,
                        phaseLabel = appUpdatePhaseFailed(),
                        errorMessage = error.message
                    )
                }
            }
        }
    }

    /**
     * Uses the release stored by the last checkAppUpdate and checks again that it is newer before
     * downloading. The file is downloaded, verified, written to the cache and handed to the system
     * installer; progress reads 0.75 after verification and 1 when the installer step ends.
     */
    fun installLatestAppUpdate() {
        viewModelScope.launch {
            val release = _appUpdateState.value.latestRelease
            val currentVersionName = appVersionName()
            val currentVersionCode = appVersionCode()
            if (release == null) {
                _appUpdateState.update {
                    it.copy(
                        downloading = false,
                        phaseLabel = appUpdatePhaseBlocked(),
                        errorMessage = appUpdateNoPackageMessage()
                    )
                }
                return@launch
            }
            // Guards against installing a release that is no longer newer, for example after the
            // app was updated since the check.
            if (!isAppReleaseNewer(release, currentVersionName, currentVersionCode)) {
                _appUpdateState.update {
                    it.copy(
                        downloading = false,
                        phaseLabel = appUpdatePhaseBlocked(),
                        errorMessage = appUpdateAlreadyLatestMessage(currentVersionName)
                    )
                }
                return@launch
            }
            _appUpdateState.update {
                it.copy(
                    downloading = true,
                    progress = 0f,
                    phaseLabel = appUpdatePhaseDownloading(),
                    errorMessage = null
                )
            }
            runCatching {
                val payload = firmwareServiceClient.downloadFirmware(release.downloadUrl)
                verifyDownloadedAppRelease(release, payload)
                _appUpdateState.update {
                    it.copy(progress = 0.75f)
                }
                val apkFile = writeDownloadedAppRelease(release, payload)
                // The Boolean from launchAppInstaller becomes the runCatching result: false means
                // the settings screen for install permission was opened instead.
                launchAppInstaller(apkFile)
            }.onSuccess { canLaunchInstaller ->
                _appUpdateState.update {
                    it.copy(
                        downloading = false,
                        progress = 1f,
                        phaseLabel = if (canLaunchInstaller) appUpdatePhaseReadyToInstall() else appUpdatePhaseBlocked(),
                        errorMessage = if (canLaunchInstaller) null else appUpdateInstallPermissionMessage()
                    )
                }
            }.onFailure { error ->
                _appUpdateState.update {
                    it.copy(
                        downloading = false,
                        progress = 0f,
                        phaseLabel = appUpdatePhaseFailed(),
                        errorMessage = error.message
                    )
                }
            }
        }
    }

    fun installLatestFirmware() {
        installFirmwareRelease(manualSelection = false)
    }

    fun installSelectedFirmware() {
        installFirmwareRelease(manualSelection = true)
    }

    // Firmware installation flow: checks preconditions, downloads and verifies the image,
    // pushes it over Bluetooth, recovers a pending apply, and reports the outcome.
    private fun installFirmwareRelease(manualSelection: Boolean) {
        // A manual install takes the state's manualSelectedRelease, an automatic one takes
        // latestRelease, which checkFirmwareUpdate sets only for a newer compatible release.
        viewModelScope.launch {
            val current = _firmwareUpdateState.value
            val release = if (manualSelection) current.manualSelectedRelease else current.latestRelease
            val installPrecheckFailure = validateFirmwareInstallPreconditions(
                release = release,
                currentVersion = normalizedFirmwareVersion().ifBlank { current.currentVersion },
                telemetry = _telemetry.value,
                isConnected = _bandState.value.isConnected,
                allowSelectedDowngrade = manualSelection
            )
            if (installPrecheckFailure != null) {
                _firmwareUpdateState.update {
                    it.copy(
                        updating = false,
                        phaseLabel = firmwarePhaseBlocked(),
                        errorMessage = installPrecheckFailure
                    )
                }
                return@launch
            }
            // Never returns here in practice: validateFirmwareInstallPreconditions already
            // reported a null release as a failure.
            val safeRelease = release ?: return@launch
            val deviceModel = currentHardwareModel()
            // Compatibility is checked again against the model read now, since it may differ from
            // the model seen at check time.
            if (!isReleaseCompatible(safeRelease, deviceModel)) {
                _firmwareUpdateState.update {
                    it.copy(
                        updating = false,
                        phaseLabel = firmwarePhaseBlocked(),
                        errorMessage = firmwareIncompatibleHardwareModelMessage(
                            releaseModel = safeRelease.hardwareModel,
                            deviceModel = deviceModel
                        )
                    )
                }
                return@launch
            }
            val expectedVersion = safeRelease.version
            // Set from the progress callback once progress reaches 0.999; it decides below whether
            // an incomplete transfer is recovered or reported as a device failure.
            var transferReachedFinalChunk = false
            _firmwareUpdateState.update {
                it.copy(
                    updating = true,
                    progress = 0f,
                    phaseLabel = firmwarePhaseDownloading(),
                    errorMessage = null
                )
            }
            try {
                val firmwareImage = firmwareServiceClient.downloadFirmware(safeRelease.downloadUrl)
                verifyDownloadedFirmwareRelease(safeRelease, firmwareImage)
                _firmwareUpdateState.update {
                    it.copy(
                        phaseLabel = firmwarePhaseTransferring()
                    )
                }
                // Returns false when the band does not confirm the upgrade; progress values arrive
                // between 0 and 1.
                val completed = bleManager.startFirmwareUpgrade(
                    imageBytes = firmwareImage,
                    onProgress = { pct ->
                        // Progress this close to 1 means the last chunk went out.
                        if (pct >= 0.999f) {
                            transferReachedFinalChunk = true
                        }
                        _firmwareUpdateState.update {
                            it.copy(
                                progress = pct,
                                phaseLabel = firmwarePhaseTransferring()
                            )
                        }
                    }
                )
                // If the last chunk went out, the band may still apply the image, so up to 90 s of
                // recovery polling runs before the install counts as failed.
                if (!completed) {
                    if (transferReachedFinalChunk) {
                        _firmwareUpdateState.update {
                            it.copy(
                                phaseLabel = firmwarePhaseRecoveringOta(),
                                errorMessage = null
                            )
                        }
                        val recovered = recoverPendingFirmwareApply(
                            targetVersion = expectedVersion,
                            timeoutMillis = 90_000L
                        )
                        if (!recovered) throw IllegalStateException(firmwareFinalizeRecoveryFailedMessage())
                    } else {
                        throw IllegalStateException(firmwareUpdateFailedOnDeviceMessage())
                    }
                }
            } catch (e: Throwable) {
                // Download, hash, size, transfer and recovery failures all end here, with the
                // exception message as the error text.
                _firmwareUpdateState.update {
                    it.copy(updating = false, phaseLabel = firmwarePhaseFailed(), errorMessage = e.message)
                }
                return@launch
            }
            _firmwareUpdateState.update {
                it.copy(
                    phaseLabel = firmwarePhaseRebooting(),
                    progress = 1f,
                    errorMessage = null
                )
            }
            // Waits up to 45 s for the band to reboot and report a version; null means no version
            // could be read.
            val appliedVersion = waitForFirmwareVersionAfterOta(timeoutMillis = 45_000L)
            // A matching version means installed; a manual install that reports another version
            // still counts as applied; an automatic install with another version fails. For
            // example expected "1.5.0" with reported "1.4.9" on an automatic install gives Failed
            // plus the mismatch note.
            val finalMessage = when {
                appliedVersion == null -> firmwareAppliedReconnectVerifyMessage()
                appliedVersion == expectedVersion -> firmwareInstalledVersionMessage(expectedVersion)
                manualSelection -> firmwareAppliedPackageReportsMessage(appliedVersion)
                else -> firmwarePhaseFailed()
            }
            val finalNote = when {
                appliedVersion == null || appliedVersion == expectedVersion -> null
                manualSelection -> firmwareTestPackageNoteMessage(appliedVersion)
                else -> firmwareVerificationMismatchMessage(
                    targetVersion = expectedVersion,
                    reportedVersion = appliedVersion
                )
            }
            _firmwareUpdateState.update {
                it.copy(
                    updating = false,
                    phaseLabel = finalMessage,
                    progress = if (appliedVersion == expectedVersion) 1f else 0.95f,
                    errorMessage = finalNote
                )
            }
        }
    }

    /**
     * Returns the first failing reason in this order: no release, not connected, not newer
     * (automatic installs only), power not ready; null when installing may proceed.
     */
    private fun validateFirmwareInstallPreconditions(
        release: CueAlertFirmwareRelease?,
        currentVersion: String,
        telemetry: CueAlertTelemetry,
        isConnected: Boolean,
        allowSelectedDowngrade: Boolean,
    ): String? {
        if (release == null) {
            return if (allowSelectedDowngrade) {
                if (localizedStrings().language.code == "zh") {
                    "\u704f\u6c2d\u6e6d\u95ab\u590b\u5ae8\u7455\u4f79\u7974\u7487\u66de\u7568\u7441\u546f\u6b91\u9365\u8f70\u6b22\u9417\u581f\u6e70\u9286\u509d\ue1ec\u934f\u581d\u6e6a\u9365\u8f70\u6b22\u9352\u6944\u3003\u6d93\ue162\u20ac\u590b\u5ae8\u6d93\u20ac\u6d93\ue046\u5897\u93c8\ue0fe\u20ac?"
                } else {
                    "No test firmware release is selected. Choose a version from the firmware list first."
                }
            } else {
                firmwareNoNewerPackageMessage()
            }
        }
        // Connection is checked before version and power, so an offline band always gets the
        // connect message first.
        if (!isConnected) return firmwareConnectBeforeInstallMessage()
        // Manual selections skip the version test so that older or equal builds can be installed.
        if (!allowSelectedDowngrade && !isNewerVersion(release.version, currentVersion)) {
            return firmwareBlockedAlreadyLatestMessage(currentVersion.ifBlank { "--" })
        }
        // Power readiness is decided from the latest telemetry by isCueAlertOtaPowerReady.
        if (!isCueAlertOtaPowerReady(telemetry)) return firmwareUpgradePowerBlockedMessage()
        return null
    }

    private fun resolveAppServiceBaseUrl(serviceBaseUrl: String): String {
        val normalized = serviceBaseUrl.trim().trimEnd('/')
        if (normalized.isBlank()) return "https://www.product-site.example"
        return if (normalized.endsWith("/ota", ignoreCase = true)) {
            normalized.removeSuffix("/ota")
        } else {
            normalized
        }
    }

    /**
     * Version code decides first, for example code 31 beats 30 whatever the names; only equal
     * codes fall back to comparing version names.
     */
    private fun isAppReleaseNewer(
        release: CueAlertAppRelease,
        currentVersionName: String,
        currentVersionCode: Int,
    ): Boolean {
        if (release.versionCode > currentVersionCode) return true
        if (release.versionCode < currentVersionCode) return false
        return isNewerVersion(release.versionName, currentVersionName)
    }

    private fun verifyDownloadedAppRelease(release: CueAlertAppRelease, payload: ByteArray) {
        // A size of zero or less in the metadata disables the size check.
        if (release.sizeBytes > 0L && payload.size.toLong() != release.sizeBytes) {
            throw IllegalStateException(appDownloadedFileSizeMismatchMessage(release.sizeBytes, payload.size.toLong()))
        }
        // The digest is formatted as lowercase hex and compared ignoring case; a blank hash in the
        // metadata disables the check.
        if (release.sha256.isNotBlank()) {
            val actualSha = MessageDigest.getInstance("SHA-256")
                .digest(payload)
                .joinToString("") { "%02x".format(it) }
            if (!actualSha.equals(release.sha256, ignoreCase = true)) {
                throw IllegalStateException(appDownloadedFileHashMismatchMessage())
            }
        }
    }

    private fun writeDownloadedAppRelease(release: CueAlertAppRelease, payload: ByteArray): File {
        val cacheDir = File(getApplication<Application>().cacheDir, "apk_updates")
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }
        // File(...).name drops any directory part of the server file name so the APK stays inside
        // apk_updates; names not ending in .apk are replaced by a name built from versionName. An
        // existing file of the same name is overwritten.
        val targetFileName = File(release.fileName).name.takeIf { it.endsWith(".apk", ignoreCase = true) }
            ?: File("CueAlert-${release.versionName}.apk").name
        val targetFile = File(cacheDir, targetFileName)
        targetFile.writeBytes(payload)
        return targetFile
    }

    private fun launchAppInstaller(apkFile: File): Boolean {
        val context = getApplication<Application>().applicationContext
        val packageManager = context.packageManager
        // Without permission to install packages, the app opens the unknown-sources settings
        // screen for itself and returns false so the UI can ask the user to retry.
        if (!packageManager.canRequestPackageInstalls()) {
            val intent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}"),
            ).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            return false
        }

        // The authority must match a FileProvider declared in the manifest as packageName plus
        // ".fileprovider", or getUriForFile throws.
        val apkUri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            apkFile,
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Grants the installer read access to the content URI; the new-task flag is needed
            // because the start comes from an application context.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(intent)
        return true
    }

    private fun appVersionName(): String {
        val context = getApplication<Application>().applicationContext
        val versionName = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
        }.getOrDefault("")
        // When package info is unavailable or blank, the literal version with its "-product"
        // suffix removed is used.
        return versionName.ifBlank { "1.4.31-product".removeSuffix("-product") }
    }

    private fun appVersionCode(): Int {
        val context = getApplication<Application>().applicationContext
        return runCatching {
            // longVersionCode is narrowed to Int; a failed lookup gives 0, which makes any release
            // with a positive code look newer.
            context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode.toInt()
        }.getOrDefault(0)
    }

    /**
     * Re-filters the stored check results against the current model and version, for example after
     * device info changes. Labels stay during checks, installs or a shown error, and a selection
     * missing from the filtered list is dropped along with manual selection.
     */
    internal fun reconcileFirmwareUpdateState() {
        val currentVersion = normalizedFirmwareVersion()
        val hardwareModel = currentHardwareModel()
        val strings = localizedStrings()
        _firmwareUpdateState.update { current ->
            val filteredLatest = current.latestRelease
                ?.takeIf { isReleaseCompatible(it, hardwareModel) }
                ?.takeIf { isNewerVersion(it.version, currentVersion) }
            val filteredAvailable = current.availableReleases.filter { isReleaseCompatible(it, hardwareModel) }
            val normalizedSelectedReleaseId = current.selectedReleaseId?.takeIf { selectedId ->
                filteredAvailable.any { it.id == selectedId }
            }
            val normalizedPhaseLabel = when {
                current.checking || current.updating -> current.phaseLabel
                current.errorMessage != null -> current.phaseLabel
                filteredLatest != null -> firmwarePhaseReady()
                filteredAvailable.isNotEmpty() -> firmwarePhaseReady()
                else -> strings.upToDate
            }
            val normalizedManualSelectionEnabled =
                normalizedSelectedReleaseId != null && current.manualSelectionEnabled
            current.copy(
                currentVersion = currentVersion,
                latestRelease = filteredLatest,
                availableReleases = filteredAvailable,
                selectedReleaseId = normalizedSelectedReleaseId,
                manualSelectionEnabled = normalizedManualSelectionEnabled,
                phaseLabel = normalizedPhaseLabel,
            )
        }
    }

    internal fun stabilizeTelemetry(next: CueAlertTelemetry): CueAlertTelemetry {
        // A stored sample counts as previous only once it has a positive receive time; otherwise
        // the next reading is treated as the first.
        val previous = _telemetry.value.takeIf { it.receivedAtMillis > 0L }
        return next.copy(
            batteryPercent = stabilizeBatteryPercent(previous, next),
        )
    }

    /**
     * Blends the reported percentage with a voltage estimate and then limits how fast it moves.
     * For example previous 50, reported 60, estimate 58, USB present, 1000 ms elapsed: the gap of
     * 2 keeps 60, the charging step is 6, so the result is 56.
     */
    private fun stabilizeBatteryPercent(
        previous: CueAlertTelemetry?,
        current: CueAlertTelemetry,
    ): Int {
        val currentPercent = current.batteryPercent.coerceIn(0, 100)
        // A finished charge always reads 100, whatever the voltage.
        if (current.chargeDone) return 100

        val mvEstimate = estimateBatteryPercentFromMv(current.batteryMv)
        if (previous == null) {
            // On the first reading the voltage estimate wins when USB is present and it is at
            // least 8 above the report, or when the report is at least 12 above it.
            val normalizedInitialPercent = when {
                current.usbPresent && mvEstimate >= currentPercent + 8 -> mvEstimate
                currentPercent >= mvEstimate + 12 -> mvEstimate
                else -> currentPercent
            }
            return normalizedInitialPercent
        }

        val previousPercent = previous.batteryPercent.coerceIn(0, 100)
        val normalizedCurrentPercent = when {
            // Reports within 6 points of the voltage estimate are trusted as they are; larger gaps
            // fall to the voltage rules below.
            kotlin.math.abs(currentPercent - mvEstimate) <= 6 -> currentPercent
            current.usbPresent && mvEstimate >= currentPercent + 8 -> mvEstimate
            // A low report is raised to the voltage estimate when the estimate is at least 15
            // higher and the previous value was already within 10 of it.
            mvEstimate >= currentPercent + 15 &&
                previousPercent >= (mvEstimate - 10) -> mvEstimate
            currentPercent >= mvEstimate + 12 -> mvEstimate
            else -> currentPercent
        }
        // Limit how far the reported percentage may move per elapsed second.
        val elapsedMs = (current.receivedAtMillis - previous.receivedAtMillis).coerceAtLeast(500L)
        // Elapsed time counts as at least 500 ms and every step is at least 1 point; for example
        // without USB and 500 ms, the discharging step is 5 × 0.5 = 2.5, which rounds to 3.
        val chargingStepPerSecond = if (current.usbPresent) 6f else 2f
        val dischargingStepPerSecond = if (current.usbPresent) 4f else 5f
        val maxChargingStep = ((chargingStepPerSecond * elapsedMs) / 1000f)
            .roundToInt()
            .coerceAtLeast(1)
        val maxDischargingStep = ((dischargingStepPerSecond * elapsedMs) / 1000f)
            .roundToInt()
            .coerceAtLeast(1)

        // Moves from the previous value toward the new one by at most one step, never overshooting
        // the target.
        return when {
            normalizedCurrentPercent > previousPercent ->
                (previousPercent + maxChargingStep).coerceAtMost(normalizedCurrentPercent)
            normalizedCurrentPercent < previousPercent ->
                (previousPercent - maxDischargingStep).coerceAtLeast(normalizedCurrentPercent)
            else -> normalizedCurrentPercent
        }.coerceIn(0, 100)
    }

    /**
     * Linear interpolation between neighbouring points of the curve; for example 3750 mV lies
     * halfway between 3700 (32 %) and 3800 (54 %) and gives 43 %.
     */
    private fun estimateBatteryPercentFromMv(batteryMv: Int): Int {
        // Piecewise-linear discharge curve: voltage points and their charge percentages.
        val points = floatArrayOf(
            3300f, 3450f, 3600f, 3700f, 3800f, 3900f, 4000f, 4100f, 4200f
        )
        val percentages = floatArrayOf(
            0f, 6f, 16f, 32f, 54f, 72f, 86f, 95f, 100f
        )
        // Voltages below 3300 mV read 0 % and above 4200 mV read 100 %.
        val clamped = batteryMv.toFloat().coerceIn(points.first(), points.last())
        if (clamped <= points.first()) return percentages.first().roundToInt()
        if (clamped >= points.last()) return percentages.last().roundToInt()
        for (index in 1 until points.size) {
            if (clamped <= points[index]) {
                val lowerMv = points[index - 1]
                val upperMv = points[index]
                val fraction = if (upperMv > lowerMv) {
                    (clamped - lowerMv) / (upperMv - lowerMv)
                } else {
                    0f
                }
                return (percentages[index - 1] + fraction * (percentages[index] - percentages[index - 1]))
                    .roundToInt()
                    .coerceIn(0, 100)
            }
        }
        return percentages.last().roundToInt()
    }

    /**
     * Prefers the version from device info, then the one from band state, and returns "--" when
     * neither is known.
     */
    private fun normalizedFirmwareVersion(): String {
        val deviceVersion = _deviceInfo.value.firmwareVersion.trim()
        if (deviceVersion.isNotBlank() && deviceVersion != "--") return deviceVersion
        val stateVersion = _bandState.value.firmwareVersion.trim()
        if (stateVersion.isNotBlank() && stateVersion != "--") return stateVersion
        return "--"
    }

    /**
     * Same order as normalizedFirmwareVersion, with a fixed model string as the last fallback, so
     * the result is never blank.
     */
    private fun currentHardwareModel(): String {
        val deviceModel = _deviceInfo.value.hardwareModel.trim()
        if (deviceModel.isNotBlank() && deviceModel != "--") return deviceModel
        val stateModel = _bandState.value.hardwareModel.trim()
        if (stateModel.isNotBlank() && stateModel != "--") return stateModel
        return "ESP32-C3-MINI-1"
    }

    private fun isReleaseCompatible(
        release: CueAlertFirmwareRelease,
        currentHardwareModel: String,
    ): Boolean {
        val releaseModel = release.hardwareModel.trim()
        val deviceModel = currentHardwareModel.trim()
        // A release without a model fits any band; otherwise the trimmed names must match exactly,
        // letter case included.
        return releaseModel.isBlank() || releaseModel == deviceModel
    }

    private fun verifyDownloadedFirmwareRelease(
        release: CueAlertFirmwareRelease,
        image: ByteArray,
    ) {
        if (release.sizeBytes > 0L && release.sizeBytes != image.size.toLong()) {
            throw IllegalStateException(firmwareDownloadedFileSizeMismatchMessage(release.sizeBytes, image.size.toLong()))
        }
        // The expected hash is lowercased because the computed digest below is lowercase hex and
        // is compared exactly.
        val expectedSha = release.sha256.trim().lowercase(Locale.ROOT)
        if (expectedSha.isNotBlank()) {
            val actualSha = MessageDigest.getInstance("SHA-256")
                .digest(image)
                .joinToString("") { "%02x".format(it) }
            if (actualSha != expectedSha) {
                throw IllegalStateException(firmwareDownloadedFileHashMismatchMessage())
            }
        }
    }

    fun clearHistory() {
        // Clears memory state and then the stored history.
        _strokeHistory.value = emptyList()
        _currentStroke.value = null
        productRepository.clearStrokeHistory()
    }

    fun clearDeviceDiagnosticLog() {
        viewModelScope.launch {
            bleManager.clearDiagnosticLog()
        }
    }

    fun exportDeviceDiagnosticLog() {
        // A second export request while one runs is ignored.
        if (_diagnosticLogExporting.value) {
            return
        }
        viewModelScope.launch {
            _diagnosticLogExporting.value = true
            try {
                // A null dump ends the export without a file; the finally block still resets the
                // exporting flag.
                val dump = bleManager.fetchDiagnosticLogDump() ?: return@launch
                val dir = File(getApplication<Application>().cacheDir, "cuealert_diag_logs")
                dir.mkdirs()
                // The file name carries the current epoch milliseconds, so each export writes a
                // new file in cuealert_diag_logs.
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

    /**
     * Registers with the service only when an app instance ID exists; the returned profile
     * replaces the stored one, and failures are ignored.
     */
    private fun ensureAutoRegistration() {
        viewModelScope.launch {
            val current = _productPreferences.value
            val existingUser = current.userProfile
            val baseUrl = current.serviceBaseUrl
            if (existingUser.appInstanceId.isBlank()) {
                return@launch
            }
            runCatching {
                firmwareServiceClient.autoRegisterUser(
                    baseUrl = baseUrl,
                    profile = existingUser,
                    languageCode = languageCode(),
                    appVersion = "1.4.31-product"
                )
            }.onSuccess { updatedUser ->
                productRepository.saveUserProfile(updatedUser)
            }
        }
    }

    /**
     * Runs only with a user ID and a known device number and only once per device number: success
     * is remembered by markDeviceActivated, and a false reply or failure lets the next connection
     * try again.
     */
    internal fun onBandConnected() {
        val current = _productPreferences.value
        val userProfile = current.userProfile
        if (userProfile.userId.isBlank()) {
            return
        }
        val registeredDeviceNumber = resolvedServerDeviceNumber(current)
        if (registeredDeviceNumber.isBlank()) {
            return
        }
        if (productRepository.isDeviceActivated(registeredDeviceNumber)) {
            return
        }

        // Refresh device info (up to 3 attempts, 400 ms apart) before reporting activation.
        viewModelScope.launch {
            // Device info is refreshed first so the report carries the band's current model and
            // firmware version.
            bleManager.refreshDeviceInfo(attempts = 3, delayMillis = 400L)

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

    internal fun reportStrokeEvent(
        event: CueAlertStrokeEvent,
        displayStroke: StrokeData
    ) {
        val current = _productPreferences.value
        // Usage is sent only after consent was asked and granted, and only for a registered user.
        if (!current.usageConsentAsked || !current.usageTrackingEnabled) {
            return
        }
        val userProfile = current.userProfile
        if (userProfile.userId.isBlank()) {
            return
        }
        // Falls back to "unknown" when no device number can be resolved.
        val deviceNumber = resolvedServerDeviceNumber(current).ifBlank { "unknown" }
        val signalDbm = _bandState.value.signalStrength
        val telemetry = _telemetry.value
        val history = _strokeHistory.value
        // The running average covers the history as stored at the moment of the call; with an
        // empty history the current stroke's straightness is used.
        val averageStraightness = if (history.isEmpty()) {
            displayStroke.straightness
        } else {
            history.map { it.straightness }.average().toFloat()
        }
        // event_id joins device number, event sequence and sample index, for example
        // "000000000000255-12-3400".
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

        // Fire-and-forget: the report is sent in the background and any failure is dropped.
        viewModelScope.launch {
            runCatching {
                val baseUrl = _productPreferences.value.serviceBaseUrl
                firmwareServiceClient.reportStrokeUsage(baseUrl, payload)
            }
        }
    }

    /**
     * Polls every 800 ms and reads the version only after a disconnect has been seen, so the
     * version from before the reboot is not mistaken for the new one. At timeout the version is
     * refreshed once more if connected and the stored one is returned, or null for "--".
     */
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
        if (_bandState.value.isConnected) {
            bleManager.refreshDeviceInfo(attempts = 2, delayMillis = 400L)
        }
        return normalizedFirmwareVersion().takeIf { it.isNotBlank() && it != "--" }
    }

    /**
     * Polls every 1.2 s for up to timeoutMillis: reconnects with a forced attempt when
     * disconnected and succeeds as soon as the band boots the target version. Otherwise OTA status
     * decides: ERROR throws, while READY, APPLYING, FINALIZING or a fully received WRITING state
     * triggers a finish request.
     */
    private suspend fun recoverPendingFirmwareApply(targetVersion: String, timeoutMillis: Long): Boolean {
        val startedAt = System.currentTimeMillis()
        while (System.currentTimeMillis() - startedAt < timeoutMillis) {
            if (!_bandState.value.isConnected) {
                tryAutoReconnect(force = true)
                delay(1500)
                continue
            }

            // A single quick refresh per loop keeps each pass short; a missing reply gives an
            // empty string, which never equals the target.
            val bootVersion = bleManager.refreshDeviceInfo(attempts = 1, delayMillis = 200L)
                ?.firmwareVersion
                ?.trim()
                .orEmpty()
            if (bootVersion == targetVersion) {
                return true
            }

            val status = bleManager.refreshOtaStatus()
            // Each status read is shown as the error text so the user sees the OTA progress while
            // recovery runs.
            if (status != null) {
                _firmwareUpdateState.update {
                    it.copy(
                        errorMessage = firmwareOtaStatusMessage(status),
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
                        // A finish request that fails leaves the loop running until the timeout.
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
     * Tries the bound device number, the secure credential's number, an ID derived from the
     * connected address, the auth state, device info and finally product settings; the last
     * fallback may still be blank.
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

    /**
     * Needs a bound address, no user pause unless forced, and an idle band; unforced attempts are
     * at most one per 20 s. A forced call resets the throttle clock too.
     */
    internal fun tryAutoReconnect(force: Boolean = false) {
        val preferences = _productPreferences.value
        if (preferences.boundDeviceAddress.isBlank()) {
            return
        }
        if (autoReconnectPausedByUser && !force) {
            return
        }

        val state = _bandState.value
        // Any active or in-progress connection, including a scan, skips the attempt so two
        // connects never overlap.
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
        if (!force && nowMillis - lastAutoReconnectAttemptAt < AUTO_RECONNECT_INTERVAL_MS) {
            return
        }

        lastAutoReconnectAttemptAt = nowMillis
        bleManager.connect(preferences.boundDeviceAddress)
    }

    /**
     * Reads a six-pair address as one 48-bit number in decimal, padded to 15 digits; for example
     * "00:00:00:00:00:FF" gives "000000000000255". The largest address, 281474976710655, has 15
     * digits, so the result is always exactly 15 digits or blank.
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
     * Keeps only digits, then the last 15 of them, left-padded with zeros; for example "ID 12-34"
     * gives "000000000001234", and input without digits gives blank.
     */
    private fun normalizeLongDeviceId(deviceId: String): String {
        val digits = deviceId
            .filter { it.isDigit() }
            .takeLast(15)
        return if (digits.isBlank()) "" else digits.padStart(15, '0')
    }

    // Accepts either a "cuealert-secure:" base64url payload or a raw JSON object.
    private fun parseSecurePairingCode(raw: String): CueAlertSecureDeviceCredential? {
        // Text after the first colon is decoded as base64url; undecodable input or an unknown
        // format yields null.
        val normalizedPayload = raw.trim().takeIf { it.isNotBlank() }?.let { trimmedRaw ->
            when {
                trimmedRaw.startsWith(SECURE_PAIRING_PREFIX, ignoreCase = true) -> {
                    val encodedPayload = trimmedRaw.substringAfter(':').trim()
                    runCatching {
                        String(
                            Base64.getUrlDecoder().decode(normalizeBase64UrlPadding(encodedPayload)),
                            Charsets.UTF_8
                        )
                    }.getOrNull()
                }

                trimmedRaw.startsWith("{") -> trimmedRaw
                else -> null
            }
        } ?: return null
        // Short and long JSON key names are both accepted, short first; UUID and key hash are
        // lowercased.
        val payload = runCatching { JSONObject(normalizedPayload) }.getOrNull() ?: return null
        val credential = CueAlertSecureDeviceCredential(
            schemaVersion = payload.optInt("v", payload.optInt("schema_version", 1)),
            bleName = payload.optString("name", payload.optString("ble_name", "")).trim(),
            deviceNumber = payload.optString("devnum", payload.optString("device_number", "")).trim(),
            deviceUuid = payload.optString("uuid", payload.optString("device_uuid", ""))
                .trim()
                .lowercase(Locale.US),
            publicKeyDerBase64Url = payload.optString("pk", payload.optString("public_key_der_base64url", ""))
                .trim(),
            publicKeySha256 = payload.optString("pksha", payload.optString("public_key_sha256", ""))
                .trim()
                .lowercase(Locale.US),
            productSn = payload.optString("sn", payload.optString("product_sn", "")).trim()
        )
        // A credential counts only with a 32-character UUID, a non-blank public key and a
        // 64-character key hash; anything else makes the whole code invalid.
        val validCredential = credential.takeIf {
            it.deviceUuid.length == 32 &&
                it.publicKeyDerBase64Url.isNotBlank() &&
                it.publicKeySha256.length == 64
        }

        return validCredential
    }

    /**
     * Returns null on success or a localized message. The advertised name, or the device name when
     * that is blank, must match the credential's BLE name, ignoring case, but only when both are
     * present.
     */
    private fun bindSecureDevice(
        normalizedAddress: String,
        selectedDevice: CueAlertScannedDevice?,
        secureCredential: CueAlertSecureDeviceCredential
    ): String? {
        val advertisedName = selectedDevice
            ?.advertisedName
            ?.ifBlank { selectedDevice.name }
            .orEmpty()

        if (
            advertisedName.isNotBlank() &&
            secureCredential.bleName.isNotBlank() &&
            !secureCredential.bleName.equals(advertisedName, ignoreCase = true)
        ) {
            return securePairingMismatchMessage()
        }

        autoReconnectPausedByUser = true
        // The ready marker shows the BLE name, or the device number, or the UUID, whichever is
        // first non-blank.
        _bindReadyDeviceId.value = secureCredential.bleName
            .ifBlank { secureCredential.deviceNumber }
            .ifBlank { secureCredential.deviceUuid }
        val bound = productRepository.bindSecureDevice(
            secureCredential,
            normalizedAddress,
        )
        if (bound) {
            // The manager receives the credential only after the repository stored the binding.
            bleManager.boundSecureDevice = secureCredential
        } else {
            _bindReadyDeviceId.value = null
            autoReconnectPausedByUser = false
        }
        return if (bound) null else invalidPairingCodeMessage()
    }

    /**
     * Pads to a multiple of four, for example 10 characters get "=="; a remainder of 1 gets "===",
     * which the decoder rejects and parseSecurePairingCode turns into null.
     */
    private fun normalizeBase64UrlPadding(value: String): String {
        val trimmed = value.trim()
        val remainder = trimmed.length % 4
        return if (remainder == 0) trimmed else trimmed + "=".repeat(4 - remainder)
    }

    private fun normalizeMacAddress(address: String): String {
        val normalized = address.trim().uppercase(Locale.US).replace('-', ':')
        val parts = normalized.split(':')
        if (parts.size != 6 || parts.any { it.length != 2 || it.any { ch -> ch !in '0'..'9' && ch !in 'A'..'F' } }) {
            return ""
        }
        return parts.joinToString(":")
    }

    /**
     * Converts the 15-digit decimal ID to hex and keeps the last 12 hex digits; decimal values
     * above 0xFFFFFFFFFFFF therefore lose their leading hex digits.
     */
    private fun numericIdToMacAddress(deviceId: String): String? {
        val numericId = normalizeLongDeviceId(deviceId)
        if (numericId.isBlank()) return null
        val value = numericId.toLongOrNull() ?: return null
        val hex = value.toString(16).padStart(12, '0').takeLast(12).uppercase(Locale.US)
        return hex.chunked(2).joinToString(":")
    }

    /**
     * Empty when the ID cannot be converted; otherwise the direct address and, when it stays
     * within 48 bits, the address plus two.
     */
    private fun candidateMacAddressesForDeviceId(deviceId: String): Set<String> {
        val directMac = numericIdToMacAddress(deviceId) ?: return emptySet()
        return buildSet {
            add(directMac)
            offsetMacAddress(directMac, 2)?.let(::add)
        }
    }

    /**
     * Decides by name prefix alone, using the advertised name or, when blank, the device name.
     */
    private fun isLikelySecureSelectedDevice(device: CueAlertScannedDevice?): Boolean {
        val name = device?.advertisedName?.ifBlank { device.name }.orEmpty()
        return name.startsWith("CueAlert-CA", ignoreCase = true)
    }

    /**
     * Adds the offset to the 48-bit value and returns null if the result leaves 0..0xFFFFFFFFFFFF;
     * for example 00:00:00:00:00:FF plus 2 gives 00:00:00:00:01:01.
     */
    private fun offsetMacAddress(address: String, offset: Int): String? {
        val normalized = normalizeMacAddress(address)
        if (normalized.isBlank()) return null
        val value = normalized.replace(":", "").toLongOrNull(16) ?: return null
        val shifted = value + offset
        if (shifted !in 0..0xFFFFFFFFFFFFL) return null
        return shifted.toString(16).padStart(12, '0').uppercase(Locale.US).chunked(2).joinToString(":")
    }

    /**
     * Writes metadata lines starting with "#", then one header row and one row per entry in dump
     * order; eventAccepted is written as 1 or 0 and values are not quoted.
     */
    private fun buildDiagnosticLogCsv(dump: CueAlertBleManager.DiagnosticLogDump): String {
        return buildString {
            appendLine("# cuealert-diagnostic-log/v1")
            appendLine("# count,${dump.state.count}")
            appendLine("# capacity,${dump.state.capacity}")
            appendLine("# overwritten,${dump.state.overwrittenCount}")
            appendLine("# newest_sample_index,${dump.state.newestSampleIndex}")
            appendLine(
                "sample_index,inference_us,bias_runtime_us,presence_score,world_axy," +
                    "accel_trust,local_start,local_end,queue_depth,model_drop_count," +
                    "imu_errors,peak_axy,bias_score,recovery_count,reject_reason," +
                    "event_label,event_accepted,flags"
            )
            dump.entries.forEach { entry ->
                appendLine(
                    "${entry.sampleIndex},${entry.inferenceUs},${entry.biasRuntimeUs}," +
                        "${entry.presenceScore},${entry.worldAxy},${entry.accelTrust}," +
                        "${entry.localStart},${entry.localEnd},${entry.queueDepth}," +
                        "${entry.modelDropCount},${entry.imuErrors},${entry.peakAxy}," +
                        "${entry.biasScore},${entry.recoveryCount},${entry.rejectReason}," +
                        "${entry.eventLabel},${if (entry.eventAccepted) 1 else 0},${entry.flags}"
                )
            }
        }
    }

    private fun languageCode(): String {
        return localizedStrings().language.code
    }

    /**
     * Read anew on each call, so messages follow the language active at that moment.
     */
    private fun localizedStrings(): AppStrings {
        return appStrings(getApplication<Application>().applicationContext)
    }

    /**
     * Chinese text is chosen when the language code is "zh", English otherwise.
     */
    private fun invalidPairingCodeMessage(): String = if (languageCode() == "zh") {
        "二维码内容无效。请重新扫描产品卡片上的二维码，或手动输入 15 位设备 ID。"
    } else {
        "The QR code content is invalid. Scan the product card QR code again or enter the 15-digit Device ID manually."
    }

    private fun securePairingMismatchMessage(): String = if (languageCode() == "zh") {
        "当前所选 CueAlert 设备与刚扫描的产品卡二维码不匹配。请选择正确的设备后重新扫描。"
    } else {
        "The selected CueAlert device does not match the scanned product card QR code. Choose the correct band and scan again."
    }

    private fun invalidDeviceIdMessage(): String = if (languageCode() == "zh") {
        "设备 ID 无效。请核对产品卡片上的 15 位设备 ID 后重试。"
    } else {
        "The Device ID is invalid. Check the 15-digit Device ID on the product card and try again."
    }

    private fun deviceIdMismatchMessage(): String = if (languageCode() == "zh") {
        "输入的 15 位设备 ID 与当前所选 CueAlert 设备不匹配。请重新选择正确的设备，或扫描对应的产品卡二维码。"
    } else {
        "The entered 15-digit Device ID does not match the selected CueAlert device. Choose the correct band or scan the matching product card QR code."
    }

    private fun secureCredentialNotFoundMessage(): String = if (languageCode() == "zh") {
        "产品服务中没有找到该 15 位设备 ID 对应的安全配对信息。请核对产品卡片，或直接扫描该设备对应的二维码。"
    } else {
        "The product service does not have secure pairing data for this 15-digit Device ID. Verify the product card or scan the matching QR code."
    }

    private fun secureCredentialLookupFailedMessage(): String = if (languageCode() == "zh") {
        "应用暂时无法从产品服务验证该 15 位设备 ID 的安全配对信息。请检查网络连接，或直接扫描产品卡片上的二维码。"
    } else {
        "The app could not verify secure pairing data for this 15-digit Device ID. Check the network connection or scan the product card QR code instead."
    }

    private fun firmwarePhaseChecking(): String = if (languageCode() == "zh") {
        "检查中"
    } else {
        "Checking"
    }

    private fun firmwarePhaseReady(): String = if (languageCode() == "zh") {
        "可安装"
    } else {
        "Ready"
    }

    private fun firmwarePhaseFailed(): String = if (languageCode() == "zh") {
        "失败"
    } else {
        "Failed"
    }

    private fun firmwarePhaseBlocked(): String = if (languageCode() == "zh") {
        "已阻止"
    } else {
        "Blocked"
    }

    private fun firmwarePhaseDownloading(): String = if (languageCode() == "zh") {
        "下载中"
    } else {
        "Downloading"
    }

    private fun firmwarePhaseTransferring(): String = if (languageCode() == "zh") {
        "传输中"
    } else {
        "Transferring"
    }

    private fun firmwarePhaseRebooting(): String = if (languageCode() == "zh") {
        "重启中"
    } else {
        "Rebooting"
    }

    private fun firmwarePhaseRecoveringOta(): String = if (languageCode() == "zh") {
        "正在恢复 OTA 应用步骤"
    } else {
        "Recovering OTA apply step"
    }

    private fun firmwareNoNewerPackageMessage(): String = if (languageCode() == "zh") {
        "当前没有可安装的新固件包。请先点击检查更新。"
    } else {
        "No newer firmware package is ready. Tap Check first."
    }

    private fun firmwareConnectBeforeInstallMessage(): String {
        return if (localizedStrings().language.code == "") {
            ""
        } else {
            "Connect to the band before installing firmware."
        }
    }

    private fun firmwareBlockedAlreadyLatestMessage(version: String): String =
        if (localizedStrings().language.code == "") {
            "当前固件已经是最新版本（$version），已阻止安装。"
        } else {
            "Current firmware is already latest ($version). Installation is blocked."
        }

    private fun firmwareUpgradePowerBlockedMessage(): String =
        if (localizedStrings().language.code == "") {
            "固件升级已被阻止。请保持设备开机，并满足以下任一条件：连接 USB 充电线且电量高于 20%，或在未连接 USB 时确保电量高于 50%。"
        } else {
            "Firmware upgrade is blocked. Keep the device powered on and either connect USB with battery above 20%, or make sure battery is above 50% before starting OTA."
        }

    private fun firmwareUpdateFailedOnDeviceMessage(): String =
        if (localizedStrings().language.code == "") {
            ""
        } else {
            "Firmware update failed on the device."
        }

    private fun firmwareFinalizeRecoveryFailedMessage(): String =
        if (localizedStrings().language.code == "") {
            ""
        } else {
            "Firmware transfer completed, but the app could not confirm the device reached an apply-ready state. Keep USB power connected and retry; if it still fails, record the OTA status codes shown on this page."
        }

    private fun firmwareAppliedReconnectVerifyMessage(): String =
        if (localizedStrings().language.code == "") {
            "已应用更新。请重新连接设备以确认版本。"
        } else {
            "Applied. Reconnect to verify version."
        }

    private fun firmwareInstalledVersionMessage(version: String): String =
        if (localizedStrings().language.code == "") {
            "$version"
        } else {
            "Installed $version"
        }

    private fun firmwareAppliedPackageReportsMessage(version: String): String =
        if (localizedStrings().language.code == "") {
            "已应用更新包，设备当前上报版本为 $version"
        } else {
            "Applied package. Device reports $version."
        }

    private fun firmwareTestPackageNoteMessage(version: String): String =
        if (localizedStrings().language.code == "") {
            "部分测试包可能不会更新版本号文本。设备当前上报的版本为：$version"
        } else {
            "Some test packages keep the old version text. Current reported firmware: $version."
        }

    private fun firmwareVerificationMismatchMessage(targetVersion: String, reportedVersion: String): String =
        if (localizedStrings().language.code == "") {
            "OTA 后版本校验失败：目标版本为 $targetVersion，但设备仍上报 $reportedVersion。请查看下方 OTA 状态和启动分区信息。"
        } else {
            "Post-OTA verification failed: target version is $targetVersion, but the device still reports $reportedVersion. Check the OTA status and boot partition diagnostics below."
        }

    private fun firmwareOtaStatusMessage(status: CueAlertOtaStatus): String {
        // The numeric state is shown by the name from otaStateName.
        val state = otaStateName(status.state)
        return if (localizedStrings().language.code == "") {
            "$state${status.receivedSize}/${status.totalSize}${status.lastError}"
        } else {
            "OTA state: $state, received ${status.receivedSize}/${status.totalSize} bytes, error ${status.lastError}"
        }
    }

    private fun firmwareOtaDeviceErrorMessage(status: CueAlertOtaStatus): String =
        if (localizedStrings().language.code == "") {
            "${status.state}，error=${status.lastError}，received=${status.receivedSize}/${status.totalSize}${status.computedCrc32}/${status.expectedCrc32}"
        } else {
            "Device OTA entered error state: state=${status.state}, error=${status.lastError}, received=${status.receivedSize}/${status.totalSize}${status.computedCrc32}/${status.expectedCrc32}."
        }

    /**
     * Same numbering that recoverPendingFirmwareApply compares against raw numbers; unknown values
     * keep their number in the name.
     */
    private fun otaStateName(state: Int): String {
        return when (state) {
            0 -> "IDLE"
            1 -> "WRITING"
            2 -> "READY"
            3 -> "APPLYING"
            4 -> "ERROR"
            5 -> "FINALIZING"
            else -> "UNKNOWN($state)"
        }
    }

    private fun firmwareIncompatibleHardwareModelMessage(releaseModel: String, deviceModel: String): String =
        if (localizedStrings().language.code == "") {
            "服务器返回的固件通道与当前设备不匹配。设备型号为 $deviceModel，发布包型号为 $releaseModel。请上传或选择对应型号的固件。"
        } else {
            "The firmware release channel does not match this device. Device model: $deviceModel. Release model: $releaseModel."
        }

    private fun firmwareDownloadedFileHashMismatchMessage(): String =
        if (localizedStrings().language.code == "") {
            "下载的固件文件与服务器提供的 SHA256 校验值不一致，已停止安装。请重新上传固件后再试。"
        } else {
            "Downloaded firmware SHA256 does not match the server metadata. Installation was stopped."
        }

    private fun firmwareDownloadedFileSizeMismatchMessage(expected: Long, actual: Long): String =
        if (localizedStrings().language.code == "") {
            "下载的固件文件大小与服务器元数据不一致（期望 $expected$actual"
        } else {
            "Downloaded firmware size does not match server metadata (expected $expected bytes, got $actual bytes)."
        }

    /**
     * App update labels and messages are fixed English strings, not localized like the firmware
     * ones.
     */
    private fun appUpdatePhaseChecking(): String = "Checking app update"

    private fun appUpdatePhaseReady(): String = "Update available"

    private fun appUpdatePhaseBlocked(): String = "Blocked"

    private fun appUpdatePhaseFailed(): String = "Failed"

    private fun appUpdatePhaseDownloading(): String = "Downloading app update"

    private fun appUpdatePhaseReadyToInstall(): String = "Installer opened"

    private fun appUpdateNoPackageMessage(): String = "No newer app package is ready. Tap Check first."

    private fun appUpdateAlreadyLatestMessage(version: String): String = "The app is already up to date ($version)."

    private fun appUpdateInstallPermissionMessage(): String =
        "Allow app installs for CueAlert in the Android settings screen that just opened, then tap Install update again."

    private fun appUpdatePackageMismatchMessage(packageName: String): String =
        "The server returned app package $packageName, which does not match this app."

    private fun appDownloadedFileHashMismatchMessage(): String =
        "Downloaded app SHA256 does not match the server metadata."

    private fun appDownloadedFileSizeMismatchMessage(expected: Long, actual: Long): String =
        "Downloaded app size does not match server metadata (expected $expected bytes, got $actual bytes)."

    /**
     * Compares numeric dot segments left to right, padding the shorter version with zeros; for
     * example "1.10" beats "1.9", and "1.2" equals "1.2.0". Segments that are not integers are
     * dropped, so "1.2.0-beta" reads as 1.2.
     */
    private fun isNewerVersion(candidate: String, current: String): Boolean {
        val candidateParts = candidate.split('.').mapNotNull { it.toIntOrNull() }
        val currentParts = current.split('.').mapNotNull { it.toIntOrNull() }
        val max = maxOf(candidateParts.size, currentParts.size, 1)
        repeat(max) { index ->
            val candidatePart = candidateParts.getOrElse(index) { 0 }
            val currentPart = currentParts.getOrElse(index) { 0 }
            if (candidatePart != currentPart) return candidatePart > currentPart
        }
        // Equal numbers count as newer only when the current version is the unknown marker "--"
        // and the candidate differs from it.
        return candidate != current && current == "--"
    }

    override fun onCleared() {
        // viewModelScope is cancelled with the view model, which ends the reconnect loop and all
        // collectors; the manager is then closed.
        super.onCleared()
        bleManager.close()
    }

    // Returns the event itself when it is not chunked, the merged event once all chunks arrived, or null while incomplete.
    internal fun mergeStrokeProfileEvent(event: CueAlertStrokeProfileEvent): CueAlertStrokeProfileEvent? {
        // Single-chunk events, a non-positive sample total and an out-of-range chunk index all
        // pass through unchanged.
        if (event.chunkCount <= 1 || event.totalSampleCount <= 0 || event.chunkIndex >= event.chunkCount) {
            return event
        }

        // Access to the chunk map is serialized on the map itself. Metadata comes from the first
        // chunk seen for a sequence, and the sample total is at least that chunk's bias curve
        // length.
        return synchronized(pendingStrokeProfileChunks) {
            val totalSamples = event.totalSampleCount.coerceAtLeast(event.profile.biasCurveDeg.size)
            val state = pendingStrokeProfileChunks.getOrPut(event.eventSequence) {
                PendingStrokeProfileChunks(
                    protocolVersion = event.protocolVersion,
                    durationMs = event.durationMs,
                    sampleIndex = event.sampleIndex,
                    eventSequence = event.eventSequence,
                    chunkCount = event.chunkCount,
                    totalSampleCount = totalSamples,
                    biasChunks = MutableList(event.chunkCount) { null },
                    handRotationChunks = MutableList(event.chunkCount) { null },
                    speedChunks = MutableList(event.chunkCount) { null },
                    accelerationChunks = MutableList(event.chunkCount) { null },
                )
            }
            state.apply(event)

            // A completed entry is removed before the trimming below, so it never counts toward
            // the limit of 32.
            val merged = if (state.isComplete()) {
                pendingStrokeProfileChunks.remove(event.eventSequence)
                state.toEvent()
            } else {
                null
            }

            // Drop the oldest incomplete profiles so at most 32 stay pending.
            while (pendingStrokeProfileChunks.size > 32) {
                // Keys keep first-insertion order and getOrPut does not reorder them, so the
                // sequence seen earliest is evicted first; for example a 33rd pending sequence
                // evicts the first one.
                val oldest = pendingStrokeProfileChunks.keys.firstOrNull() ?: break
                pendingStrokeProfileChunks.remove(oldest)
            }
            merged
        }
    }

    // Collects the chunks of a stroke profile event until all of them have arrived and then
    // rebuilds the complete profile event.
    private data class PendingStrokeProfileChunks(
        val protocolVersion: Int,
        val durationMs: Int,
        val sampleIndex: Long,
        val eventSequence: Long,
        val chunkCount: Int,
        val totalSampleCount: Int,
        val biasChunks: MutableList<List<Float>?>,
        val handRotationChunks: MutableList<List<Float>?>,
        val speedChunks: MutableList<List<Float>?>,
        val accelerationChunks: MutableList<List<Float>?>,
        val receivedChunks: BitSet = BitSet()
    ) {
        /**
         * Out-of-range indices are ignored and a repeated index overwrites the earlier chunk; all
         * four curves are copied for the chunk.
         */
        fun apply(event: CueAlertStrokeProfileEvent) {
            if (event.chunkIndex !in 0 until chunkCount) return
            biasChunks[event.chunkIndex] = event.profile.biasCurveDeg.toList()
            handRotationChunks[event.chunkIndex] = event.profile.handRotationCurveDeg.toList()
            speedChunks[event.chunkIndex] = event.profile.speedCurveMps.toList()
            accelerationChunks[event.chunkIndex] = event.profile.accelerationCurveMps2.toList()
            receivedChunks.set(event.chunkIndex)
        }

        /**
         * nextClearBit finds the first chunk not yet received; for example with chunks 0, 1 and 2
         * of 3, it returns 3 and the profile is complete.
         */
        fun isComplete(): Boolean = receivedChunks.nextClearBit(0) >= chunkCount

        /**
         * Concatenates chunks in index order and cuts each curve to the sample total; the result
         * reports one chunk, so passing it to mergeStrokeProfileEvent again returns it unchanged.
         */
        fun toEvent(): CueAlertStrokeProfileEvent = CueAlertStrokeProfileEvent(
            protocolVersion = protocolVersion,
            durationMs = durationMs,
            sampleIndex = sampleIndex,
            eventSequence = eventSequence,
            chunkIndex = 0,
            chunkCount = 1,
            totalSampleCount = totalSampleCount,
            profile = StrokeProfile(
                biasCurveDeg = biasChunks.flatMap { it ?: emptyList<Float>() }.take(totalSampleCount),
                handRotationCurveDeg = handRotationChunks.flatMap { it ?: emptyList<Float>() }.take(totalSampleCount),
                speedCurveMps = speedChunks.flatMap { it ?: emptyList<Float>() }.take(totalSampleCount),
                accelerationCurveMps2 = accelerationChunks.flatMap { it ?: emptyList<Float>() }.take(totalSampleCount)
            )
        )
    }
}

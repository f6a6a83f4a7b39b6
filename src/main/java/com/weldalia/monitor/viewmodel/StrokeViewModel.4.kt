package com.weldalia.monitor.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.weldalia.monitor.bluetooth.CueAlertBleManager
import com.weldalia.monitor.bluetooth.CueAlertHapticProfile
import com.weldalia.monitor.bluetooth.CueAlertHapticSlot
import com.weldalia.monitor.bluetooth.CueAlertProductSettings
import com.weldalia.monitor.bluetooth.defaultBiasConfig
import com.weldalia.monitor.bluetooth.defaultBiasModelThresholdMilli
import com.weldalia.monitor.bluetooth.defaultHapticProfiles
import com.weldalia.monitor.bluetooth.defaultLedProfiles
import com.weldalia.monitor.bluetooth.defaultStrokeModelThresholdMilli
import com.weldalia.monitor.data.BandState
import com.weldalia.monitor.product.CueAlertFirmwareUpdateState
import com.weldalia.monitor.product.CueAlertProductPreferences
import com.weldalia.monitor.product.FirmwareServiceClient
import com.weldalia.monitor.product.ProductRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// Product settings actions (preview haptics, apply, save, restore defaults) and the
// firmware update check.
class StrokeViewModel(application: Application) : AndroidViewModel(application) {

    companion object

    // ── BLE manager ───────────────────────────────────────────────────────────
    private val bleManager = CueAlertBleManager(
        context = application,
        deviceNumberProvider = { _productPreferences.value.deviceNumber },
        pairingCodeProvider = { _productPreferences.value.pairingCode },
    )
    private val productRepository = ProductRepository(application)
    private val firmwareServiceClient = FirmwareServiceClient()

    // ── State flows ───────────────────────────────────────────────────────────
    private val _bandState = MutableStateFlow(BandState())
    private val _productPreferences = MutableStateFlow(CueAlertProductPreferences())
    private val _productSettings = MutableStateFlow(
        CueAlertProductSettings(
            deviceNumber = CueAlertProductPreferences().deviceNumber,
        ),
    )
    private val _firmwareUpdateState = MutableStateFlow(CueAlertFirmwareUpdateState())

    fun previewHapticOnDevice(slot: CueAlertHapticSlot, profile: CueAlertHapticProfile) {
        viewModelScope.launch {
            bleManager.previewDeviceHaptic(slot, profile)
        }
    }

    suspend fun applyProductSettings(settings: CueAlertProductSettings): Boolean {
        // With no connected band nothing is sent or cached, and the caller gets false.
        if (!_bandState.value.isConnected) return false
        // The device number always comes from the current settings, so a caller cannot change it
        // through this path.
        val nextSettings = settings.copy(deviceNumber = _productSettings.value.deviceNumber)
        val accepted = bleManager.sendProductSettings(nextSettings)
        // Settings are stored and cached only once the band accepts them; a rejected send leaves
        // the previous settings in place.
        if (accepted) {
            _productSettings.value = nextSettings
            productRepository.cacheProductSettings(nextSettings)
        }
        return accepted
    }

    /**
     * The accepted flag is discarded here; callers that need it call applyProductSettings
     * directly.
     */
    fun saveProductSettings(settings: CueAlertProductSettings) {
        viewModelScope.launch {
            applyProductSettings(settings)
        }
    }

    fun restoreDefaultProductSettings() {
        // Only the tunable profiles, bias config and thresholds are reset; version, operating mode
        // and device number are kept.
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

    fun checkFirmwareUpdate() {
        viewModelScope.launch {
            val strings = localizedStrings()
            val serviceBaseUrl = _productPreferences.value.serviceBaseUrl
            // Device info is refreshed before the model and version are read, and only while a
            // band is connected.
            if (_bandState.value.isConnected) {
                bleManager.refreshDeviceInfo(expectedFields = 4, timeoutMs = 500L)
            }
            val currentHardwareModel = currentHardwareModel()
            val currentVersion = normalizedFirmwareVersion()
            // Clear the previous results before the network calls, so old releases are not shown
            // while a check is running.
            _firmwareUpdateState.update {
                it.copy(
                    isChecking = true,
                    currentVersion = currentVersion,
                    latestRelease = null,
                    availableReleases = emptyList(),
                    selectedReleaseId = null,
                    isInstalling = false,
                    phase = firmwarePhaseChecking(),
                    message = null,
                )
            }
            // If the latest-release fetch throws, the whole check fails. A failure in the list
            // fetch below only empties the list.
            runCatching {
                val latestRelease = firmwareServiceClient.fetchLatestFirmware(serviceBaseUrl, currentHardwareModel)
                val availableReleases = runCatching {
                    firmwareServiceClient.fetchAvailableFirmwareReleases(serviceBaseUrl, currentHardwareModel)
                }.getOrDefault(emptyList())
                availableReleases to latestRelease
            }.onSuccess { (availableReleases, latestRelease) ->
                val compatibleReleases = availableReleases.filter { isReleaseCompatible(it, currentHardwareModel) }
                val compatibleLatestRelease = latestRelease?.takeIf { isReleaseCompatible(it, currentHardwareModel) }
                // An update is offered only when the latest release is compatible and newer than
                // the installed version.
                val updateAvailable = compatibleLatestRelease?.takeIf { isNewerVersion(it.version, currentVersion) }
                // Prefer the offered update, otherwise the first compatible release, otherwise
                // nothing.
                val selectedReleaseId = updateAvailable?.id ?: compatibleReleases.firstOrNull()?.id
                val hardwareModelMessage = if (latestRelease != null && compatibleLatestRelease == null) {
                    firmwareIncompatibleHardwareModelMessage(latestRelease.hardwareModel, currentHardwareModel)
                } else {
                    null
                }
                _firmwareUpdateState.update {
                    it.copy(
                        isChecking = false,
                        latestRelease = updateAvailable,
                        availableReleases = compatibleReleases,
                        selectedReleaseId = selectedReleaseId,
                        isInstalling = false,
                        phase = when {
                            updateAvailable != null -> firmwarePhaseReady()
                            compatibleReleases.isNotEmpty() -> firmwarePhaseReady()
                            // Reached only when no compatible release exists at all, because ready
                            // wins whenever the list is non-empty.
                            latestRelease != null && compatibleLatestRelease == null -> firmwarePhaseBlocked()
                            else -> strings.upToDate
                        },
                        message = hardwareModelMessage,
                    )
                }
            }.onFailure { error ->
                _firmwareUpdateState.update {
                    // Release fields keep the cleared values from the start of the check, so a
                    // failed check shows no releases.
                    it.copy(
                        isChecking = false,
                        phase = firmwarePhaseFailed(),
                        message = error.message,
                    )
                }
            }
        }
    }

}

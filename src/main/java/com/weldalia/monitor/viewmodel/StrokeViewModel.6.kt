package com.weldalia.monitor.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.weldalia.monitor.bluetooth.CueAlertBleManager
import com.weldalia.monitor.bluetooth.CueAlertTelemetry
import com.weldalia.monitor.data.BandState
import com.weldalia.monitor.product.CueAlertFirmwareRelease
import com.weldalia.monitor.product.CueAlertFirmwareUpdateState
import com.weldalia.monitor.product.FirmwareServiceClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class StrokeViewModel(application: Application) : AndroidViewModel(application) {
    companion object

    internal val bleManager = CueAlertBleManager(application.applicationContext)
    private val firmwareServiceClient = FirmwareServiceClient()

    internal val _bandState = MutableStateFlow(BandState())
    internal val _telemetry = MutableStateFlow(CueAlertTelemetry())
    private val _firmwareUpdateState = MutableStateFlow(CueAlertFirmwareUpdateState())

    // Firmware installation flow: checks preconditions, downloads and verifies the image,
    // pushes it over Bluetooth, recovers a pending apply, and reports the outcome.
    private fun installFirmwareRelease(manualSelection: Boolean) {
        viewModelScope.launch {
            val current = _firmwareUpdateState.value
            val release = if (manualSelection) current.manualSelectedRelease else current.latestRelease
            // The version read from the band wins; the stored one is used only when that is blank.
            val installPrecheckFailure = validateFirmwareInstallPreconditions(
                release = release,
                currentVersion = normalizedFirmwareVersion().ifBlank { current.currentVersion },
                telemetry = _telemetry.value,
                isConnected = _bandState.value.isConnected,
                allowSameOrOlder = manualSelection
            )
            if (installPrecheckFailure != null) {
                _firmwareUpdateState.update {
                    it.copy(
                        isInstalling = false,
                        installPhase = firmwarePhaseBlocked(),
                        message = installPrecheckFailure
                    )
                }
                return@launch
            }
            // Passing the precheck does not prove a release to the compiler; if it is null here
            // the coroutine ends without touching the state.
            val safeRelease = release ?: return@launch
            val deviceModel = currentHardwareModel()
            if (!isReleaseCompatible(safeRelease, deviceModel)) {
                _firmwareUpdateState.update {
                    it.copy(
                        isInstalling = false,
                        installPhase = firmwarePhaseBlocked(),
                        message = firmwareIncompatibleHardwareModelMessage(
                            releaseModel = safeRelease.hardwareModel,
                            deviceModel = deviceModel
                        )
                    )
                }
                return@launch
            }
            val expectedVersion = safeRelease.version
            var transferReachedFinalChunk = false
            // Progress and any earlier message are cleared before the download starts.
            _firmwareUpdateState.update {
                it.copy(
                    isInstalling = true,
                    progress = 0f,
                    installPhase = firmwarePhaseDownloading(),
                    message = null
                )
            }
            try {
                val firmwareImage = firmwareServiceClient.downloadFirmware(safeRelease.downloadUrl)
                // Verification runs before any Bluetooth transfer, so a rejected image never
                // reaches the band and ends in the failed phase through the catch.
                verifyDownloadedFirmwareRelease(safeRelease, firmwareImage)
                _firmwareUpdateState.update {
                    it.copy(
                        installPhase = firmwarePhaseTransferring()
                    )
                }
                val completed = bleManager.startFirmwareUpgrade(
                    imageBytes = firmwareImage,
                    onProgress = { pct ->
                        // Progress this close to 1 means the last chunk went out.
                        if (pct >= 0.999f) {
                            // Once set, this stays true even if the transfer later reports
                            // failure; it only chooses between recovery and an immediate failure.
                            transferReachedFinalChunk = true
                        }
                        _firmwareUpdateState.update {
                            it.copy(
                                progress = pct,
                                installPhase = firmwarePhaseTransferring()
                            )
                        }
                    }
                )
                if (!completed) {
                    // The band reported failure, but if the last chunk already went out it may
                    // still apply the image, so wait up to 90 s for it to return on the target
                    // version before failing.
                    if (transferReachedFinalChunk) {
                        _firmwareUpdateState.update {
                            it.copy(
                                installPhase = firmwarePhaseRecoveringOta(),
                                message = null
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
                _firmwareUpdateState.update {
                    it.copy(isInstalling = false, installPhase = firmwarePhaseFailed(), message = e.message)
                }
                return@launch
            }
            _firmwareUpdateState.update {
                it.copy(
                    installPhase = firmwarePhaseRebooting(),
                    progress = 1f,
                    message = null
                )
            }
            // Null means the band reported no version within 45 s, which is shown as a prompt to
            // reconnect and verify rather than a failure.
            val appliedVersion = waitForFirmwareVersionAfterOta(timeoutMillis = 45_000L)
            val finalMessage = when {
                appliedVersion == null -> firmwareAppliedReconnectVerifyMessage()
                appliedVersion == expectedVersion -> firmwareInstalledVersionMessage(expectedVersion)
                // Manual installs may target the same or an older version, so a different reported
                // version is shown as what the package reports rather than as a failure.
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
            // Progress stays at 0.95 unless the band reports exactly the expected version, so an
            // unconfirmed or mismatched install never shows as complete.
            _firmwareUpdateState.update {
                it.copy(
                    isInstalling = false,
                    installPhase = finalMessage,
                    progress = if (appliedVersion == expectedVersion) 1f else 0.95f,
                    message = finalNote
                )
            }
        }
    }
}

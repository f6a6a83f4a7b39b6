package com.weldalia.monitor.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.weldalia.monitor.product.CueAlertAppUpdateState
import com.weldalia.monitor.product.CueAlertFirmwareUpdateState
import com.weldalia.monitor.product.FirmwareServiceClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class StrokeViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
    }

    private val _productPreferences = MutableStateFlow(loadProductPreferences())
    private val _firmwareUpdateState = MutableStateFlow(CueAlertFirmwareUpdateState())
    private val _appUpdateState = MutableStateFlow(CueAlertAppUpdateState())
    private val firmwareServiceClient = FirmwareServiceClient(application)

    fun selectManualFirmwareRelease(releaseId: String?) {
        _firmwareUpdateState.update { current ->
            val normalizedId = releaseId?.trim().orEmpty()
            // A blank or null id clears the selection. An id not in availableReleases is still
            // stored, but manualSelectionAvailable is false for it.
            val hasSelectableRelease = normalizedId.isNotBlank() && current.availableReleases.any { it.id == normalizedId }
            current.copy(
                selectedReleaseId = normalizedId.ifBlank { null },
                manualSelectionAvailable = hasSelectableRelease,
                phaseLabel = when {
                    // While a check or install runs, the phase label and error message are left
                    // unchanged so the selection cannot overwrite that progress.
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
            // The strings are read once per check and used for the up-to-date label.
            val strings = localizedStrings()
            val serviceBaseUrl = resolveAppServiceBaseUrl(_productPreferences.value.serviceBaseUrl)
            val currentVersionName = appVersionName()
            val currentVersionCode = appVersionCode()
            // Clearing latestRelease while checking makes installLatestAppUpdate stop at the
            // no-package branch until this check finishes.
            _appUpdateState.update {
                it.copy(
                    checking = true,
                    updating = false,
                    currentVersionName = currentVersionName,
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
                // An update is offered only when a release exists, its package matches, and it is
                // newer than the installed name and code.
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
                            // A package mismatch counts as a failed check, not as being up to
                            // date.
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

    fun installLatestAppUpdate() {
        viewModelScope.launch {
            val release = _appUpdateState.value.latestRelease
            val currentVersionName = appVersionName()
            val currentVersionCode = appVersionCode()
            if (release == null) {
                _appUpdateState.update {
                    it.copy(
                        updating = false,
                        phaseLabel = appUpdatePhaseBlocked(),
                        errorMessage = appUpdateNoPackageMessage()
                    )
                }
                return@launch
            }
            // The version is checked again against the installed app, because latestRelease may
            // come from a check made before the app was updated.
            if (!isAppReleaseNewer(release, currentVersionName, currentVersionCode)) {
                _appUpdateState.update {
                    it.copy(
                        updating = false,
                        phaseLabel = appUpdatePhaseBlocked(),
                        errorMessage = appUpdateAlreadyLatestMessage(currentVersionName)
                    )
                }
                return@launch
            }
            _appUpdateState.update {
                it.copy(
                    updating = true,
                    progress = 0f,
                    phaseLabel = appUpdatePhaseDownloading(),
                    errorMessage = null
                )
            }
            runCatching {
                val payload = firmwareServiceClient.downloadFirmware(release.downloadUrl)
                // Verification runs before the payload is written, so a payload that fails it is
                // never written to disk. The thrown error reaches onFailure, which resets progress
                // to 0.
                verifyDownloadedAppRelease(release, payload)
                _appUpdateState.update {
                    // Progress only jumps from 0 to 0.75 here, then to 1 on success. The download
                    // reports no steps in between.
                    it.copy(progress = 0.75f)
                }
                val apkFile = writeDownloadedAppRelease(release, payload)
                // The Boolean returned here becomes canLaunchInstaller. On false, progress still
                // ends at 1 but the phase is blocked with the install-permission message.
                launchAppInstaller(apkFile)
            }.onSuccess { canLaunchInstaller ->
                _appUpdateState.update {
                    it.copy(
                        updating = false,
                        progress = 1f,
                        phaseLabel = if (canLaunchInstaller) appUpdatePhaseReadyToInstall() else appUpdatePhaseBlocked(),
                        errorMessage = if (canLaunchInstaller) null else appUpdateInstallPermissionMessage()
                    )
                }
            }.onFailure { error ->
                _appUpdateState.update {
                    it.copy(
                        updating = false,
                        progress = 0f,
                        phaseLabel = appUpdatePhaseFailed(),
                        errorMessage = error.message
                    )
                }
            }
        }
    }

    fun installLatestFirmware() {
        // Installs the newest firmware release, not the manually selected one.
        installFirmwareRelease(manualSelection = false)
    }

    /**
     * Installs the release picked through selectManualFirmwareRelease.
     */
    fun installSelectedFirmware() {
        installFirmwareRelease(manualSelection = true)
    }

}

package com.weldalia.monitor.viewmodel

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.weldalia.monitor.bluetooth.CueAlertBleManager
import com.weldalia.monitor.bluetooth.CueAlertDeviceInfo
import com.weldalia.monitor.bluetooth.CueAlertTelemetry
import com.weldalia.monitor.bluetooth.isCueAlertOtaPowerReady
import com.weldalia.monitor.data.BandState
import com.weldalia.monitor.data.StrokeData
import com.weldalia.monitor.product.CueAlertAppRelease
import com.weldalia.monitor.product.CueAlertFirmwareRelease
import com.weldalia.monitor.product.CueAlertFirmwareUpdateState
import com.weldalia.monitor.product.ProductRepository
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

class StrokeViewModel(application: Application) : AndroidViewModel(application) {
    companion object

    private val bleManager = CueAlertBleManager(application)
    private val productRepository = ProductRepository(application)
    private val _bandState = MutableStateFlow(BandState())
    private val _deviceInfo = MutableStateFlow(CueAlertDeviceInfo())

    private val _telemetry = MutableStateFlow(CueAlertTelemetry())

    private val _firmwareUpdateState = MutableStateFlow(CueAlertFirmwareUpdateState())

    private val _currentStroke = MutableStateFlow<StrokeData?>(null)
    private val _strokeHistory = MutableStateFlow<List<StrokeData>>(emptyList())

    private fun validateFirmwareInstallPreconditions(
        release: CueAlertFirmwareRelease?,
        currentVersion: String,
        telemetry: CueAlertTelemetry,
        isConnected: Boolean,
        allowSelectedDowngrade: Boolean,
    ): String? {
        // Checks run in a fixed order: release present, connected, version, then power. Only the
        // first failure is returned, and null means install may proceed.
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
        if (!isConnected) return firmwareConnectBeforeInstallMessage()
        // A selected downgrade skips the version comparison but still needs a connection and
        // enough power.
        if (!allowSelectedDowngrade && !isNewerVersion(release.version, currentVersion)) {
            return firmwareBlockedAlreadyLatestMessage(currentVersion.ifBlank { "--" })
        }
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

    private fun isAppReleaseNewer(
        release: CueAlertAppRelease,
        currentVersionName: String,
        currentVersionCode: Int,
    ): Boolean {
        // versionCode decides. The version name is compared only when the codes are equal.
        if (release.versionCode > currentVersionCode) return true
        if (release.versionCode < currentVersionCode) return false
        return isNewerVersion(release.versionName, currentVersionName)
    }

    private fun verifyDownloadedAppRelease(release: CueAlertAppRelease, payload: ByteArray) {
        // A sizeBytes of zero or less skips the size check, and a blank sha256 skips the hash
        // check. Failures throw IllegalStateException.
        if (release.sizeBytes > 0L && payload.size.toLong() != release.sizeBytes) {
            throw IllegalStateException(appDownloadedFileSizeMismatchMessage(release.sizeBytes, payload.size.toLong()))
        }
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
        // Taking only the last path component keeps the file inside apk_updates. Names not ending
        // in .apk fall back to one built from versionName.
        val targetFileName = File(release.fileName).name.takeIf { it.endsWith(".apk", ignoreCase = true) }
            ?: File("CueAlert-${release.versionName}.apk").name
        val targetFile = File(cacheDir, targetFileName)
        // Any earlier file with the same name is overwritten.
        targetFile.writeBytes(payload)
        return targetFile
    }

    private fun launchAppInstaller(apkFile: File): Boolean {
        val context = getApplication<Application>().applicationContext
        val packageManager = context.packageManager
        // Without install permission, this opens the settings screen and returns false. The caller
        // must retry once permission is granted.
        if (!packageManager.canRequestPackageInstalls()) {
            val intent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}"),
            ).apply {
                // NEW_TASK is needed because the activity is started from the application context.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            return false
        }

        // This authority must match the FileProvider declared for this package, or getUriForFile
        // throws.
        val apkUri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            apkFile,
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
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
        // When the package reports no name, the constant's suffix is stripped, giving "1.4.31".
        return versionName.ifBlank { "1.4.31-product".removeSuffix("-product") }
    }

    private fun appVersionCode(): Int {
        val context = getApplication<Application>().applicationContext
        // longVersionCode is truncated to Int. Any failure yields 0, so every release with a
        // positive code counts as newer.
        return runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode.toInt()
        }.getOrDefault(0)
    }

    private fun reconcileFirmwareUpdateState() {
        val currentVersion = normalizedFirmwareVersion()
        val hardwareModel = currentHardwareModel()
        val strings = localizedStrings()
        _firmwareUpdateState.update { current ->
            val filteredLatest = current.latestRelease
                ?.takeIf { isReleaseCompatible(it, hardwareModel) }
                ?.takeIf { isNewerVersion(it.version, currentVersion) }
            val filteredAvailable = current.availableReleases.filter { isReleaseCompatible(it, hardwareModel) }
            // The selection is dropped when its release no longer survives the hardware filter.
            // Manual selection stays enabled only with a valid selection.
            val normalizedSelectedReleaseId = current.selectedReleaseId?.takeIf { selectedId ->
                filteredAvailable.any { it.id == selectedId }
            }
            val normalizedPhaseLabel = when {
                // The phase label is kept while checking, updating or showing an error, so those
                // messages are not replaced.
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

    private fun stabilizeTelemetry(next: CueAlertTelemetry): CueAlertTelemetry {
        // A stored reading with receivedAtMillis of zero or less counts as no previous sample, so
        // the next reading is not rate-limited.
        val previous = _telemetry.value.takeIf { it.receivedAtMillis > 0L }
        return next.copy(
            batteryPercent = stabilizeBatteryPercent(previous, next),
        )
    }

    private fun stabilizeBatteryPercent(
        previous: CueAlertTelemetry?,
        current: CueAlertTelemetry,
    ): Int {
        val currentPercent = current.batteryPercent.coerceIn(0, 100)
        // A finished charge reports 100 at once, skipping both the voltage check and the rate
        // limit.
        if (current.chargeDone) return 100

        val mvEstimate = estimateBatteryPercentFromMv(current.batteryMv)
        if (previous == null) {
            val normalizedInitialPercent = when {
                // On USB, an estimate 8 or more above the reported value wins. A reported value 12
                // or more above the estimate also yields to the estimate.
                current.usbPresent && mvEstimate >= currentPercent + 8 -> mvEstimate
                currentPercent >= mvEstimate + 12 -> mvEstimate
                else -> currentPercent
            }
            return normalizedInitialPercent
        }

        val previousPercent = previous.batteryPercent.coerceIn(0, 100)
        val normalizedCurrentPercent = when {
            // Within 6 points of the voltage estimate, the reported percentage is kept. Larger
            // gaps fall back to the estimate only in the cases below.
            kotlin.math.abs(currentPercent - mvEstimate) <= 6 -> currentPercent
            current.usbPresent && mvEstimate >= currentPercent + 8 -> mvEstimate
            // A jump of 15 or more is accepted only when the previous value was already within 10
            // of the estimate.
            mvEstimate >= currentPercent + 15 &&
                previousPercent >= (mvEstimate - 10) -> mvEstimate
            currentPercent >= mvEstimate + 12 -> mvEstimate
            else -> currentPercent
        }
        // Limit how far the reported percentage may move per elapsed second.
        val elapsedMs = (current.receivedAtMillis - previous.receivedAtMillis).coerceAtLeast(500L)
        val chargingStepPerSecond = if (current.usbPresent) 6f else 2f
        val dischargingStepPerSecond = if (current.usbPresent) 4f else 5f
        val maxChargingStep = ((chargingStepPerSecond * elapsedMs) / 1000f)
            .roundToInt()
            .coerceAtLeast(1)
        val maxDischargingStep = ((dischargingStepPerSecond * elapsedMs) / 1000f)
            .roundToInt()
            .coerceAtLeast(1)

        return when {
            normalizedCurrentPercent > previousPercent ->
                (previousPercent + maxChargingStep).coerceAtMost(normalizedCurrentPercent)
            normalizedCurrentPercent < previousPercent ->
                (previousPercent - maxDischargingStep).coerceAtLeast(normalizedCurrentPercent)
            else -> normalizedCurrentPercent
        }.coerceIn(0, 100)
    }

    /**
     * Maps millivolts onto the curve by linear interpolation. For example, 3750 mV lies halfway
     * between 3700 (32%) and 3800 (54%), giving 43. Values outside 3300..4200 clamp to 0 or 100.
     */
    private fun estimateBatteryPercentFromMv(batteryMv: Int): Int {
        // Piecewise-linear discharge curve: voltage points and their charge percentages.
        val points = floatArrayOf(
            3300f, 3450f, 3600f, 3700f, 3800f, 3900f, 4000f, 4100f, 4200f
        )
        val percentages = floatArrayOf(
            0f, 6f, 16f, 32f, 54f, 72f, 86f, 95f, 100f
        )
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

    private fun normalizedFirmwareVersion(): String {
        // Device info takes precedence over band state. "--" and blank both count as unknown.
        val deviceVersion = _deviceInfo.value.firmwareVersion.trim()
        if (deviceVersion.isNotBlank() && deviceVersion != "--") return deviceVersion
        val stateVersion = _bandState.value.firmwareVersion.trim()
        if (stateVersion.isNotBlank() && stateVersion != "--") return stateVersion
        return "--"
    }

    private fun currentHardwareModel(): String {
        val deviceModel = _deviceInfo.value.hardwareModel.trim()
        if (deviceModel.isNotBlank() && deviceModel != "--") return deviceModel
        val stateModel = _bandState.value.hardwareModel.trim()
        if (stateModel.isNotBlank() && stateModel != "--") return stateModel
        // With no model reported, this fixed model is used for compatibility filtering.
        return "ESP32-C3-MINI-1"
    }

    private fun isReleaseCompatible(
        release: CueAlertFirmwareRelease,
        currentHardwareModel: String,
    ): Boolean {
        val releaseModel = release.hardwareModel.trim()
        val deviceModel = currentHardwareModel.trim()
        // A release with a blank model matches any device. Otherwise the trimmed names must match
        // exactly, case included.
        return releaseModel.isBlank() || releaseModel == deviceModel
    }

    private fun verifyDownloadedFirmwareRelease(
        release: CueAlertFirmwareRelease,
        image: ByteArray,
    ) {
        if (release.sizeBytes > 0L && release.sizeBytes != image.size.toLong()) {
            throw IllegalStateException(firmwareDownloadedFileSizeMismatchMessage(release.sizeBytes, image.size.toLong()))
        }
        // The expected hash is trimmed and lowercased to match the lowercase hex from "%02x".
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
        _strokeHistory.value = emptyList()
        _currentStroke.value = null
        // Clears both the in-memory history and the stored copy.
        productRepository.clearStrokeHistory()
    }

    fun clearDeviceDiagnosticLog() {
        // The coroutine runs in viewModelScope, so it is cancelled when this ViewModel is cleared.
        viewModelScope.launch {
            bleManager.clearDiagnosticLog()
        }
    }

}

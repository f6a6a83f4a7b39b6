package com.weldalia.monitor.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.weldalia.monitor.bluetooth.CueAlertBleManager
import com.weldalia.monitor.bluetooth.CueAlertOtaStatus
import com.weldalia.monitor.bluetooth.CueAlertStrokeProfileEvent

class StrokeViewModel(application: Application) : AndroidViewModel(application) {
    companion object

    internal val bleManager: CueAlertBleManager

    // Partially received multi-chunk stroke profiles, keyed by event sequence in arrival order.
    private val pendingStrokeProfileChunks = LinkedHashMap<Long, PendingStrokeProfileChunks>()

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

    private fun isNewerVersion(candidate: String, current: String): Boolean {
        val candidateParts = candidate.split(*charArrayOf()).mapNotNull { it.toIntOrNull() }
        val currentParts = current.split(*charArrayOf()).mapNotNull { it.toIntOrNull() }
        val max = maxOf(candidateParts.size, currentParts.size, 1)
        repeat(max) { index ->
            val candidatePart = candidateParts.getOrElse(index) { 0 }
            val currentPart = currentParts.getOrElse(index) { 0 }
            if (candidatePart != currentPart) return candidatePart > currentPart
        }
        return candidate != current && current == "--"
    }

    override fun onCleared() {
        super.onCleared()
        bleManager.close()
    }

    // Returns the event itself when it is not chunked, the merged event once all chunks arrived, or null while incomplete.
    internal fun mergeStrokeProfileEvent(event: CueAlertStrokeProfileEvent): CueAlertStrokeProfileEvent? {
        if (event.chunkCount <= 1 || event.totalSampleCount <= 0 || event.chunkIndex >= event.chunkCount) {
            return event
        }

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
                    biasCurveDeg = MutableList(event.chunkCount) { null },
                    accelCurveG = MutableList(event.chunkCount) { null },
                    gyroCurveDegPerSec = MutableList(event.chunkCount) { null },
                    rawBiasDeg = MutableList(event.chunkCount) { null },
                )
            }
            state.apply(event)

            val merged = if (state.isComplete()) {
                pendingStrokeProfileChunks.remove(event.eventSequence)
                state.toEvent()
            } else {
                null
            }

            // Drop the oldest incomplete profiles so at most 32 stay pending.
            while (pendingStrokeProfileChunks.size > 32) {
                val oldest = pendingStrokeProfileChunks.keys.firstOrNull() ?: break
                pendingStrokeProfileChunks.remove(oldest)
            }
            merged
        }
    }

}

package com.weldalia.monitor.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.weldalia.monitor.bluetooth.CueAlertBleManager
import com.weldalia.monitor.bluetooth.CueAlertScannedDevice
import com.weldalia.monitor.i18n.AppStrings
import com.weldalia.monitor.i18n.appStrings
import com.weldalia.monitor.product.CueAlertSecureDeviceCredential
import com.weldalia.monitor.product.ProductRepository
import java.util.Base64
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

class StrokeViewModel(application: Application) : AndroidViewModel(application) {

    private val productRepository = ProductRepository(application)
    private val bleManager = CueAlertBleManager(application)

    private val _bindReadyDeviceId = MutableStateFlow<String?>(null)

    private var autoReconnectPausedByUser = false

    // Accepts either a "cuealert-secure:" base64url payload or a raw JSON object.
    private fun parseSecurePairingCode(raw: String): CueAlertSecureDeviceCredential? {
        val normalizedPayload = raw.trim().takeIf { it.isNotBlank() }?.let { trimmedRaw ->
            when {
                // The prefix match ignores case, so the payload is everything after the first ':'.
                trimmedRaw.startsWith(SECURE_PAIRING_PREFIX, ignoreCase = true) -> {
                    val encodedPayload = trimmedRaw.substringAfter(':').trim()
                    runCatching {
                        // A decode failure becomes null here instead of escaping as an exception.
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
        // deviceUuid must be 32 characters and publicKeySha256 64 characters, matching a lowercase
        // hex SHA-256 digest. Other fields may stay blank.
        val validCredential = credential.takeIf {
            it.deviceUuid.length == 32 &&
                it.publicKeyDerBase64Url.isNotBlank() &&
                it.publicKeySha256.length == 64
        }

        return validCredential
    }

    private fun bindSecureDevice(
        normalizedAddress: String,
        selectedDevice: CueAlertScannedDevice?,
        secureCredential: CueAlertSecureDeviceCredential
    ): String? {
        val advertisedName = selectedDevice
            ?.advertisedName
            ?.ifBlank { selectedDevice.name }
            .orEmpty()

        // The names are compared only when both are known. A missing advertised name or credential
        // name skips the check.
        if (
            advertisedName.isNotBlank() &&
            secureCredential.bleName.isNotBlank() &&
            !secureCredential.bleName.equals(advertisedName, ignoreCase = true)
        ) {
            return securePairingMismatchMessage()
        }

        // Reconnect is paused and the ready id is published before the repository call. Both are
        // rolled back if binding fails, so a failed bind leaves neither set.
        autoReconnectPausedByUser = true
        // Falls back from the BLE name to the device number to the UUID, whichever is first
        // non-blank.
        _bindReadyDeviceId.value = secureCredential.bleName
            .ifBlank { secureCredential.deviceNumber }
            .ifBlank { secureCredential.deviceUuid }
        val bound = productRepository.bindSecureDevice(
            secureCredential,
            normalizedAddress,
        )
        if (bound) {
            // The BLE manager is told about the credential only after the repository accepted it.
            bleManager.setBoundSecureDevice(secureCredential)
        } else {
            _bindReadyDeviceId.value = null
            autoReconnectPausedByUser = false
        }
        // Null means success. Otherwise it returns a localized error.
        return if (bound) null else invalidPairingCodeMessage()
    }

    /**
     * Pads to a multiple of four, e.g. length 10 gets "==" to become 12.
     */
    private fun normalizeBase64UrlPadding(value: String): String {
        val trimmed = value.trim()
        val remainder = trimmed.length % 4
        return if (remainder == 0) trimmed else trimmed + "=".repeat(4 - remainder)
    }

    /**
     * Returns "" rather than null for anything that is not six two-digit hex groups. For example,
     * "aa-bb-cc-dd-ee-ff" becomes "AA:BB:CC:DD:EE:FF".
     */
    private fun normalizeMacAddress(address: String): String {
        val normalized = address.trim().uppercase(Locale.US).replace('-', ':')
        val parts = normalized.split(':')
        if (parts.size != 6 || parts.any { it.length != 2 || it.any { ch -> ch !in '0'..'9' && ch !in 'A'..'F' } }) {
            return ""
        }
        return parts.joinToString(":")
    }

    private fun numericIdToMacAddress(deviceId: String): String? {
        val numericId = normalizeLongDeviceId(deviceId)
        if (numericId.isBlank()) return null
        val value = numericId.toLongOrNull() ?: return null
        // Keeps the low 12 hex digits (48 bits), e.g. 123456789012345 becomes 7048860DDF79 and
        // then 70:48:86:0D:DF:79.
        val hex = value.toString(16).padStart(12, '0').takeLast(12).uppercase(Locale.US)
        return hex.chunked(2).joinToString(":")
    }

    /**
     * Empty when the id cannot be parsed. The +2 candidate is dropped when it would pass the
     * 48-bit maximum, and the set removes duplicates.
     */
    private fun candidateMacAddressesForDeviceId(deviceId: String): Set<String> {
        val directMac = numericIdToMacAddress(deviceId) ?: return emptySet()
        return buildSet {
            add(directMac)
            offsetMacAddress(directMac, 2)?.let(::add)
        }
    }

    /**
     * The advertised name is preferred and the scan name is the fallback. The prefix check ignores
     * case.
     */
    private fun isLikelySecureSelectedDevice(device: CueAlertScannedDevice?): Boolean {
        val name = device?.advertisedName?.ifBlank { device.name }.orEmpty()
        return name.startsWith("CueAlert-CA", ignoreCase = true)
    }

    /**
     * Returns null for an unparsable address or a result outside 48 bits, e.g. "00:00:00:00:00:FF"
     * plus 2 gives "00:00:00:00:01:01".
     */
    private fun offsetMacAddress(address: String, offset: Int): String? {
        val normalized = normalizeMacAddress(address)
        if (normalized.isBlank()) return null
        val value = normalized.replace(":", "").toLongOrNull(16) ?: return null
        val shifted = value + offset
        if (shifted !in 0..0xFFFFFFFFFFFFL) return null
        return shifted.toString(16).padStart(12, '0').uppercase(Locale.US).chunked(2).joinToString(":")
    }

    private fun buildDiagnosticLogCsv(dump: CueAlertBleManager.DiagnosticLogDump): String {
        return buildString {
            // Metadata lines start with '#' so they stay apart from the CSV header row below.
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
            // Values must stay in the same order as the header columns. eventAccepted is written
            // as 1 or 0.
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

    /**
     * Every message helper shows Chinese only for "zh". Any other language falls back to English.
     */
    private fun languageCode(): String {
        return localizedStrings().language.code
    }

    private fun localizedStrings(): AppStrings {
        return appStrings(getApplication<Application>().applicationContext)
    }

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

    companion object {
        private const val SECURE_PAIRING_PREFIX = "cuealert-secure:"
    }

}

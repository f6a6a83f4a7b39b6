/*
 * Keeps the app's product-side state in a private SharedPreferences file and mirrors the
 * preference fields in a StateFlow of CueAlertProductPreferences that observers can collect. On
 * construction, every stored value is read, normalized and written back, and then a user profile
 * is created if none is stored. Each preference setter writes its key with apply() and then swaps
 * the flow value for a copy with the new field, so storage and the observed state change together.
 * Device binding keeps a 15-digit numeric id, a colon-separated MAC address and an optional secure
 * credential in step. Stroke history and cached product settings are stored as JSON strings, and
 * missing fields are filled from defaults when read; stroke history is never placed in the flow.
 */
package com.weldalia.monitor.product

import android.content.Context
import android.content.SharedPreferences

import com.weldalia.monitor.bluetooth.CueAlertBiasConfig
import com.weldalia.monitor.bluetooth.CueAlertHapticProfile
import com.weldalia.monitor.bluetooth.CueAlertHapticSlot
import com.weldalia.monitor.bluetooth.CueAlertLedEffect
import com.weldalia.monitor.bluetooth.CueAlertLedProfile
import com.weldalia.monitor.bluetooth.CueAlertLedRole
import com.weldalia.monitor.bluetooth.CueAlertOperatingMode
import com.weldalia.monitor.bluetooth.CueAlertProductSettings
import com.weldalia.monitor.bluetooth.defaultBiasConfig
import com.weldalia.monitor.bluetooth.defaultBiasModelThresholdMilli
import com.weldalia.monitor.bluetooth.defaultHapticProfiles
import com.weldalia.monitor.bluetooth.defaultLedProfiles
import com.weldalia.monitor.bluetooth.defaultStrokeModelThresholdMilli
import com.weldalia.monitor.bluetooth.sanitizeModelThresholdMilli
import com.weldalia.monitor.data.BiasClass
import com.weldalia.monitor.data.BiasDirection
import com.weldalia.monitor.data.StrokeData
import com.weldalia.monitor.data.StrokeProfile
import com.weldalia.monitor.data.biasClassFromDegrees
import com.weldalia.monitor.data.biasClassFromScore
import com.weldalia.monitor.data.biasDirectionFromClass

import java.time.Instant
import java.time.LocalDateTime
import java.util.Locale
import java.util.UUID

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.json.JSONArray
import org.json.JSONObject

/**
 * Only the application context is used to open the preferences, so the Context passed in is not
 * held by the repository.
 */
class ProductRepository(context: Context) {

    /**
     * Preference keys for every stored value; any key renamed here would leave its old stored
     * value unread.
     */
    companion object {
        private const val KEY_USER_PROFILE = "user_profile"
        private const val KEY_BOUND_DEVICE_NUMBER = "bound_device_number"
        private const val KEY_BOUND_DEVICE_ADDRESS = "bound_device_address"
        private const val KEY_SERVICE_BASE_URL = "service_base_url"
        private const val KEY_USAGE_CONSENT_ASKED = "usage_consent_asked"
        private const val KEY_USAGE_TRACKING_ENABLED = "usage_tracking_enabled"
        private const val KEY_ACTIVATED_DEVICES = "activated_devices"
        private const val KEY_BIAS_DISPLAY_MAX_DEG = "bias_display_max_deg"
        private const val KEY_BOUND_SECURE_DEVICE = "bound_secure_device"
        private const val KEY_PRODUCT_SETTINGS = "product_settings"
        private const val KEY_STROKE_HISTORY_V1 = "stroke_history_v1"
        private const val KEY_HAND_ROTATION_DISPLAY_MAX_DEG = "hand_rotation_display_max_deg"
        /**
         * Default cap for both loading and saving stroke history, so a history saved with the
         * default is never longer than a default load returns.
         */
        const val MAX_STROKE_HISTORY_ITEMS = 300

        private const val DEFAULT_SERVICE_BASE_URL = ""
    }

    /**
     * MODE_PRIVATE keeps the file readable only by this app's uid.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("cuealert_product_prefs", Context.MODE_PRIVATE)

    /**
     * Property initializers run in declaration order, so prefs must stay above this line:
     * loadPreferences reads prefs while _preferences is being built.
     */
    private val _preferences = MutableStateFlow(loadPreferences())
    val preferences: StateFlow<CueAlertProductPreferences> = _preferences.asStateFlow()

    /**
     * Runs after both properties exist, so ensureProfileInitialized can both read prefs and update
     * the flow.
     */
    init {
        ensureProfileInitialized()
    }

    /**
     * The profile is written as given, without normalization; the next loadPreferences rewrites it
     * in its serialized form if it differs.
     */
    fun saveUserProfile(profile: CueAlertUserProfile) {
        prefs.edit().putString(KEY_USER_PROFILE, serializeUserProfile(profile)).apply()
        _preferences.value = _preferences.value.copy(userProfile = profile)
    }

    /**
     * An address that fails normalization is ignored with no error and no write. A new address
     * gets a number derived from its hex value, for example 00:00:00:00:01:00 becomes
     * 000000000000256. Any stored secure credential is left in place.
     */
    fun bindDeviceAddress(macAddress: String) {
        val normalizedAddress = normalizeMacAddress(macAddress)
        if (normalizedAddress.isBlank()) return
        // The bound number is kept only when the same device is bound again.
        val existingNumericId = normalizeBoundDeviceId(_preferences.value.boundDeviceNumber)
            .takeIf { _preferences.value.boundDeviceAddress == normalizedAddress }.orEmpty()
        // Cannot be blank for a normalized address: it holds exactly 12 hex digits, which always
        // fit in a Long.
        val numericId = existingNumericId.ifBlank { macAddressToNumericId(normalizedAddress) }
        prefs.edit()
            .putString(KEY_BOUND_DEVICE_NUMBER, numericId)
            .putString(KEY_BOUND_DEVICE_ADDRESS, normalizedAddress)
            .apply()
        _preferences.value = _preferences.value.copy(
            boundDeviceNumber = numericId,
            boundDeviceAddress = normalizedAddress,
        )
    }

    /**
     * The id and the address are normalized on their own and are not checked against each other.
     * Either one normalizing to blank returns false before anything is written. A successful bind
     * removes any secure credential.
     */
    fun bindDevice(deviceId: String, deviceAddress: String): Boolean {
        val normalizedDeviceId = normalizeBoundDeviceId(deviceId)
        val normalizedAddress = normalizeMacAddress(deviceAddress)
        if (normalizedDeviceId.isBlank() || normalizedAddress.isBlank()) return false
        prefs.edit()
            .putString(KEY_BOUND_DEVICE_NUMBER, normalizedDeviceId)
            .putString(KEY_BOUND_DEVICE_ADDRESS, normalizedAddress)
            .remove(KEY_BOUND_SECURE_DEVICE)
            .apply()
        _preferences.value = _preferences.value.copy(
            boundDeviceNumber = normalizedDeviceId,
            boundDeviceAddress = normalizedAddress,
            boundSecureDevice = null,
        )
        return true
    }

    /**
     * The credential is normalized and validated first, so an invalid credential returns false
     * with nothing written. The number is stored as blank rather than removed so that
     * loadPreferences, seeing a credential, does not derive a number from the address.
     */
    fun bindSecureDevice(
        credential: CueAlertSecureDeviceCredential,
        deviceAddress: String,
    ): Boolean {
        val normalizedAddress = normalizeMacAddress(deviceAddress)
        val normalizedCredential = normalizeSecureCredential(credential) ?: return false
        if (normalizedAddress.isBlank()) return false
        prefs.edit()
            .putString(KEY_BOUND_DEVICE_NUMBER, "")
            .putString(KEY_BOUND_DEVICE_ADDRESS, normalizedAddress)
            .putString(KEY_BOUND_SECURE_DEVICE, serializeSecureCredential(normalizedCredential))
            .apply()
        _preferences.value = _preferences.value.copy(
            boundDeviceNumber = "",
            boundDeviceAddress = normalizedAddress,
            boundSecureDevice = normalizedCredential,
        )
        return true
    }

    /**
     * Derives the address from the id, for example 256 becomes 000000000000256 and then
     * 00:00:00:00:01:00, and then binds through bindDevice, which also clears any secure
     * credential.
     */
    fun bindDeviceId(deviceId: String): Boolean {
        val numericId = normalizeBoundDeviceId(deviceId)
        if (numericId.isBlank()) return false
        val macAddress = numericIdToMacAddress(numericId) ?: return false
        return bindDevice(numericId, macAddress)
    }

    /**
     * Removes all three binding keys; the flow gets blank strings and null, the same values
     * loadPreferences produces when nothing is bound.
     */
    fun unbindDevice() {
        prefs.edit()
            .remove(KEY_BOUND_DEVICE_NUMBER)
            .remove(KEY_BOUND_DEVICE_ADDRESS)
            .remove(KEY_BOUND_SECURE_DEVICE)
            .apply()
        _preferences.value = _preferences.value.copy(
            boundDeviceNumber = "",
            boundDeviceAddress = "",
            boundSecureDevice = null,
        )
    }

    /**
     * Changes only the number and leaves the address and credential as they are; input with no
     * digits is stored as a blank string.
     */
    fun saveBoundDeviceNumber(deviceNumber: String) {
        val normalized = normalizeBoundDeviceId(deviceNumber)
        prefs.edit().putString(KEY_BOUND_DEVICE_NUMBER, normalized).apply()
        _preferences.value = _preferences.value.copy(boundDeviceNumber = normalized)
    }

    /**
     * Stored after normalization, so an entry matching a built-in endpoint is saved and shown as
     * blank.
     */
    fun saveServiceBaseUrl(baseUrl: String) {
        val normalized = normalizeServiceBaseUrl(baseUrl)
        prefs.edit().putString(KEY_SERVICE_BASE_URL, normalized).apply()
        _preferences.value = _preferences.value.copy(serviceBaseUrl = normalized)
    }

    /**
     * Sets the asked flag together with the choice; loadPreferences ignores the tracking flag
     * until the asked flag is true.
     */
    fun setUsageConsent(enabled: Boolean) {
        prefs.edit()
            .putBoolean(KEY_USAGE_CONSENT_ASKED, true)
            .putBoolean(KEY_USAGE_TRACKING_ENABLED, enabled)
            .apply()
        _preferences.value = _preferences.value.copy(
            usageConsentAsked = true,
            usageTrackingEnabled = enabled,
        )
    }

    /**
     * Uses the same 1 to 30 clamp as loadPreferences, so 45 is saved as 30 and 0.5 as 1.
     */
    fun saveDashboardBiasDisplayRange(biasMaxDeg: Float) {
        val normalized = biasMaxDeg.coerceIn(1f, 30f)
        prefs.edit().putFloat(KEY_BIAS_DISPLAY_MAX_DEG, normalized).apply()
        _preferences.value = _preferences.value.copy(biasDisplayMaxDeg = normalized)
    }

    /**
     * Uses the same normalization as markDeviceActivated, so 12-34 and 1234 both match the stored
     * 000000000001234.
     */
    fun isDeviceActivated(deviceNumber: String): Boolean {
        val normalized = normalizeActivationDeviceNumber(deviceNumber)
        return normalized in _preferences.value.activatedDeviceNumbers
    }

    /**
     * A new set is built instead of changing the current one; adding a number that is already
     * present leaves the set the same size. Input without digits is kept as trimmed lowercase
     * text.
     */
    fun markDeviceActivated(deviceNumber: String) {
        val normalized = normalizeActivationDeviceNumber(deviceNumber)
        val updated = buildSet {
            addAll(_preferences.value.activatedDeviceNumbers)
            add(normalized)
        }
        prefs.edit().putStringSet(KEY_ACTIVATED_DEVICES, updated).apply()
        _preferences.value = _preferences.value.copy(activatedDeviceNumbers = updated)
    }

    /**
     * Serialization clamps haptic values, but the flow receives the object exactly as passed, so
     * the clamped values appear only after the next load.
     */
    fun cacheProductSettings(settings: CueAlertProductSettings) {
        prefs.edit().putString(KEY_PRODUCT_SETTINGS, serializeProductSettings(settings)).apply()
        _preferences.value = _preferences.value.copy(cachedSettings = settings)
    }

    /**
     * A payload that cannot be parsed yields an empty list, and the empty array is then written
     * over it. Entries dropped while reading are removed from storage in the same way.
     */
    fun loadStrokeHistory(maxItems: Int = MAX_STROKE_HISTORY_ITEMS): List<StrokeData> {
        val raw = prefs.getString(KEY_STROKE_HISTORY_V1, null).orEmpty()
        if (raw.isBlank()) return emptyList()
        // The whole stored history is read and normalized; maxItems limits only what is returned.
        val restored = runCatching {
            deserializeStrokeHistory(raw, Int.MAX_VALUE)
        }.getOrDefault(emptyList())
        // Writes back only when re-serializing changes the text, so a history that is already
        // normalized causes no write.
        val normalized = serializeStrokeHistory(restored)
        if (normalized != raw) {
            prefs.edit().putString(KEY_STROKE_HISTORY_V1, normalized).apply()
        }
        return restored.take(maxItems)
    }

    /**
     * Keeps the head of the list, so the caller's ordering decides which strokes survive the cap.
     * This does not touch the flow.
     */
    fun saveStrokeHistory(strokes: List<StrokeData>, maxItems: Int = MAX_STROKE_HISTORY_ITEMS) {
        val payload = serializeStrokeHistory(strokes.take(maxItems))
        prefs.edit().putString(KEY_STROKE_HISTORY_V1, payload).apply()
    }

    /**
     * Only the stroke history key is removed; bindings, profile and settings stay.
     */
    fun clearStrokeHistory() {
        prefs.edit().remove(KEY_STROKE_HISTORY_V1).apply()
    }

    /**
     * Builds the first flow value. It also settles the binding: a missing address is derived from
     * the number, and a missing number is derived from the address when there is no secure
     * credential. All normalized values are then written back in one edit.
     */
    private fun loadPreferences(): CueAlertProductPreferences {
        val profileRaw = prefs.getString(KEY_USER_PROFILE, null)
        val profile = deserializeUserProfile(profileRaw)
        val normalizedProfileRaw = serializeUserProfile(profile)
        // Also writes the generated profile when none was stored, so later reads see the same ids.
        if (profileRaw.isNullOrBlank() || profileRaw != normalizedProfileRaw) {
            prefs.edit().putString(KEY_USER_PROFILE, normalizedProfileRaw).apply()
        }

        val boundDeviceAddress = prefs.getString(KEY_BOUND_DEVICE_ADDRESS, "")
            .orEmpty()
            .let(::normalizeMacAddress)
        val boundDeviceNumber = prefs.getString(KEY_BOUND_DEVICE_NUMBER, "")
            .orEmpty()
            .let(::normalizeBoundDeviceId)
        // JSONObject throws on malformed text, and nothing here catches it, so a corrupt
        // credential entry makes construction fail.
        val secureCredential = deserializeSecureCredential(prefs.getString(KEY_BOUND_SECURE_DEVICE, null))
        // Example: a stored number 000000000000256 with no address resolves to 00:00:00:00:01:00.
        val resolvedBoundAddress = boundDeviceAddress.ifBlank {
            numericIdToMacAddress(boundDeviceNumber).orEmpty()
        }
        // When a secure credential exists, the number stays blank even if an address is known,
        // matching what bindSecureDevice stores.
        val resolvedBoundDeviceNumber = boundDeviceNumber.ifBlank {
            if (secureCredential == null && resolvedBoundAddress.isNotBlank()) {
                macAddressToNumericId(resolvedBoundAddress)
            } else {
                ""
            }
        }
        val rawServiceBaseUrl = prefs.getString(KEY_SERVICE_BASE_URL, "")
            .orEmpty()
        // Passed through normalizeServiceBaseUrl, so a stored built-in endpoint reads back as
        // blank.
        val serviceBaseUrl = normalizeServiceBaseUrl(
            rawServiceBaseUrl.ifBlank { DEFAULT_SERVICE_BASE_URL },
        )
        val usageConsentAsked = prefs.getBoolean(KEY_USAGE_CONSENT_ASKED, false)
        // Tracking counts as off until consent has been asked, whatever the tracking key holds.
        val usageTrackingEnabled = if (usageConsentAsked) {
            prefs.getBoolean(KEY_USAGE_TRACKING_ENABLED, false)
        } else {
            false
        }
        // Stored entries are normalized again, and entries that become equal merge into one.
        val activatedDeviceNumbers = prefs
            .getStringSet(KEY_ACTIVATED_DEVICES, emptySet())
            .orEmpty()
            .map(::normalizeActivationDeviceNumber)
            .toSet()
        // Defaults to 10 and is clamped to the same 1 to 30 range that
        // saveDashboardBiasDisplayRange uses.
        val biasDisplayMaxDeg = prefs.getFloat(KEY_BIAS_DISPLAY_MAX_DEG, 10f)
            .coerceIn(1f, 30f)
        // Defaults to 90 and is clamped to 10 to 180; this class only reads and rewrites this
        // value.
        val handRotationDisplayMaxDeg = prefs
            .getFloat(KEY_HAND_ROTATION_DISPLAY_MAX_DEG, 90f)
            .coerceIn(10f, 180f)
        // Null when no settings were cached; throws like the credential read if the stored JSON is
        // malformed.
        val productSettings = deserializeProductSettings(prefs.getString(KEY_PRODUCT_SETTINGS, null))

        // Writing null with putString removes the key, so a credential that failed validation is
        // dropped from storage here.
        prefs.edit()
            .putString(KEY_BOUND_DEVICE_NUMBER, resolvedBoundDeviceNumber)
            .putString(KEY_BOUND_DEVICE_ADDRESS, resolvedBoundAddress)
            .putString(KEY_BOUND_SECURE_DEVICE, secureCredential?.let(::serializeSecureCredential))
            .putString(KEY_SERVICE_BASE_URL, serviceBaseUrl)
            .putStringSet(KEY_ACTIVATED_DEVICES, activatedDeviceNumbers)
            .putFloat(KEY_BIAS_DISPLAY_MAX_DEG, biasDisplayMaxDeg)
            .putFloat(KEY_HAND_ROTATION_DISPLAY_MAX_DEG, handRotationDisplayMaxDeg)
            .apply()

        // The flow starts from these resolved values, not the raw stored strings.
        return CueAlertProductPreferences(
            userProfile = profile,
            boundDeviceNumber = resolvedBoundDeviceNumber,
            boundDeviceAddress = resolvedBoundAddress,
            boundSecureDevice = secureCredential,
            serviceBaseUrl = serviceBaseUrl,
            usageConsentAsked = usageConsentAsked,
            usageTrackingEnabled = usageTrackingEnabled,
            activatedDeviceNumbers = activatedDeviceNumbers,
            biasDisplayMaxDeg = biasDisplayMaxDeg,
            handRotationDisplayMaxDeg = handRotationDisplayMaxDeg,
            cachedSettings = productSettings,
        )
    }

    /**
     * Because apply() updates the in-memory map at once, the profile written by loadPreferences is
     * already visible here, so this returns early unless the stored value is still blank.
     */
    private fun ensureProfileInitialized() {
        val raw = prefs.getString(KEY_USER_PROFILE, null)
        if (!raw.isNullOrBlank()) return
        val profile = createRandomProfile()
        prefs.edit().putString(KEY_USER_PROFILE, serializeUserProfile(profile)).apply()
        _preferences.value = _preferences.value.copy(userProfile = profile)
    }

    /**
     * Builds a 32-hex-digit instance id and a 12-hex-digit user id that also serves as the remote
     * id. The name uses the last four characters of the user id, so 3f9a0c7b12de gives
     * Player_12de. The registration time is an ISO-8601 instant.
     */
    private fun createRandomProfile(): CueAlertUserProfile {
        val appInstanceId = UUID.randomUUID().toString().replace("-", "")
        val userId = "" + UUID.randomUUID().toString().replace("-", "").take(12)
        val userName = "Player_" + userId.takeLast(4)
        val registeredAt = Instant.now().toString()
        return CueAlertUserProfile(
            userId = userId,
            appInstanceId = appInstanceId,
            userName = userName,
            registeredAt = registeredAt,
            remoteId = userId,
        )
    }

    /**
     * Field names here must match those read by deserializeUserProfile.
     */
    private fun serializeUserProfile(profile: CueAlertUserProfile): String {
        return JSONObject()
            .put("user_id", profile.userId)
            .put("app_instance_id", profile.appInstanceId)
            .put("user_name", profile.userName)
            .put("registered_at", profile.registeredAt)
            .put("remote_id", profile.remoteId)
            .toString()
    }

    /**
     * Fallbacks apply only when a key is absent, so a present but empty user_id stays empty. A
     * missing user_id takes remote_id, or a new random id when remote_id is blank. A missing
     * user_name takes full_name or a generated name. A blank remote_id becomes the user id.
     * Generated values become permanent once loadPreferences writes the profile back.
     */
    private fun deserializeUserProfile(raw: String?): CueAlertUserProfile {
        if (raw.isNullOrBlank()) return createRandomProfile()
        val obj = JSONObject(raw)
        val legacyFullName = obj.optString("full_name", "")
        val remoteId = obj.optString("remote_id", "")
        val userId = obj.optString(
            "user_id",
            remoteId.ifBlank { "" + UUID.randomUUID().toString().replace("-", "").take(12) },
        )
        val appInstanceId = obj.optString("app_instance_id", UUID.randomUUID().toString().replace("-", ""))
        val userName = obj.optString("user_name", legacyFullName.ifBlank { "Player_" + userId.takeLast(4) })
        val registeredAt = obj.optString("registered_at", "")
        return CueAlertUserProfile(
            userId = userId,
            appInstanceId = appInstanceId,
            userName = userName,
            registeredAt = registeredAt,
            remoteId = remoteId.ifBlank { userId },
        )
    }

    /**
     * Every haptic slot and LED role is written, with defaults filling any that are missing, so
     * reading back always finds an entry for each.
     */
    private fun serializeProductSettings(settings: CueAlertProductSettings): String {
        val root = JSONObject()
            .put("settings_version", settings.settingsVersion)
            .put("operating_mode", settings.operatingMode.name)
            .put("device_number", settings.deviceNumber)

        val hapticObj = JSONObject()
        CueAlertHapticSlot.entries.forEach { slot ->
            val profile = settings.hapticProfiles[slot] ?: defaultHapticProfiles().getValue(slot)
            // A pulse count of 0 forces the other haptic values to 0. For example, a count of 9
            // with amplitude 300 and on time 5 is stored as 6, 255 and 20.
            val pulseCount = profile.pulseCount.coerceIn(0, 6)
            val amplitude = if (pulseCount > 0) profile.amplitude.coerceIn(0, 255) else 0
            val onMs = if (pulseCount > 0) profile.onMs.coerceIn(20, 1200) else 0
            val offMs = if (pulseCount > 0) profile.offMs.coerceIn(0, 1200) else 0
            val startLevelPercent = if (pulseCount > 0) profile.startLevelPercent.coerceIn(0, 100) else 0
            val endLevelPercent = if (pulseCount > 0) profile.endLevelPercent.coerceIn(0, 100) else 0
            hapticObj.put(
                slot.name,
                JSONObject()
                    .put("pulse_count", pulseCount)
                    .put("amplitude", amplitude)
                    .put("", onMs)
                    .put("off_ms", offMs)
                    .put("start_level_percent", startLevelPercent)
                    .put("end_level_percent", endLevelPercent),
            )
        }
        root.put("haptic", hapticObj)

        val ledObj = JSONObject()
        // LED values are written without clamping.
        CueAlertLedRole.entries.forEach { role ->
            val profile = settings.ledProfiles[role] ?: defaultLedProfiles().getValue(role)
            ledObj.put(
                role.name,
                JSONObject()
                    .put("effect", profile.effect.name)
                    .put("red", profile.red)
                    .put("green", profile.green)
                    .put("blue", profile.blue)
                    .put("period_ms", profile.periodMs)
                    .put("duty_percent", profile.dutyPercent),
            )
        }
        root.put("", ledObj)
        // Bias settings are written as given; clamping happens only when they are read back
        // through sanitized().
        val bias = settings.biasConfig
        root.put(
            "bias",
            JSONObject()
                .put("smooth_kernel_size", bias.smoothKernelSize)
                .put("baseline_context_samples", bias.baselineContextSamples)
                .put("active_mag_floor_percent", bias.activeMagFloorPercent)
                .put("reference_energy_lo_percent", bias.referenceEnergyLoPercent)
                .put("reference_energy_hi_percent", bias.referenceEnergyHiPercent)
                .put("follow_energy_lo_percent", bias.followEnergyLoPercent)
                .put("follow_energy_hi_percent", bias.followEnergyHiPercent)
                .put("invert_output", bias.invertOutput)
                .put("score_center_milli", bias.scoreCenterMilli)
                .put("score_scale_milli", bias.scoreScaleMilli)
                .put("threshold1_milli", bias.threshold1Milli)
                .put("threshold2_milli", bias.threshold2Milli)
                .put("threshold3_milli", bias.threshold3Milli),
        )
        root.put("stroke_model_threshold_milli", settings.strokeModelThresholdMilli)
        root.put("bias_model_threshold_milli", settings.biasModelThresholdMilli)
        return root.toString()
    }

    /**
     * Each missing section or field falls back to its default on its own, so a partial record
     * still yields complete settings.
     */
    private fun deserializeProductSettings(raw: String?): CueAlertProductSettings? {
        if (raw.isNullOrBlank()) return null
        val root = JSONObject(raw)
        val hapticObj = root.optJSONObject("haptic")
        val ledObj = root.optJSONObject("")
        val biasObj = root.optJSONObject("bias")

        val haptic = CueAlertHapticSlot.entries.associateWith { slot ->
            val item = hapticObj?.optJSONObject(slot.name)
            val fallback = defaultHapticProfiles().getValue(slot)
            val pulseCount = item?.optInt("pulse_count", fallback.pulseCount) ?: fallback.pulseCount
            val normalizedPulseCount = pulseCount.coerceIn(0, 6)
            val startLevelPercent = item?.optInt("start_level_percent", fallback.startLevelPercent) ?: fallback.startLevelPercent
            val endLevelPercent = item?.optInt("end_level_percent", fallback.endLevelPercent) ?: fallback.endLevelPercent
            // A profile with pulses but both levels at 0 is read with both levels set to 100. For
            // example, pulses 2, start 0 and end 0 give 100 and 100.
            val legacyOffProfile = normalizedPulseCount > 0 &&
                startLevelPercent == 0 &&
                endLevelPercent == 0
            CueAlertHapticProfile(
                pulseCount = normalizedPulseCount,
                amplitude = if (normalizedPulseCount > 0) {
                    (item?.optInt("amplitude", fallback.amplitude) ?: fallback.amplitude).coerceIn(0, 255)
                } else {
                    0
                },
                onMs = if (normalizedPulseCount > 0) {
                    (item?.optInt("", fallback.onMs) ?: fallback.onMs).coerceIn(20, 1200)
                } else {
                    0
                },
                offMs = if (normalizedPulseCount > 0) {
                    (item?.optInt("off_ms", fallback.offMs) ?: fallback.offMs).coerceIn(0, 1200)
                } else {
                    0
                },
                startLevelPercent = when {
                    normalizedPulseCount == 0 -> 0
                    legacyOffProfile -> 100
                    else -> startLevelPercent.coerceIn(0, 100)
                },
                endLevelPercent = when {
                    normalizedPulseCount == 0 -> 0
                    legacyOffProfile -> 100
                    else -> endLevelPercent.coerceIn(0, 100)
                },
            )
        }

        // A missing or unknown effect name makes valueOf fail and falls back to the default
        // effect; colors, period and duty are not clamped.
        val led = CueAlertLedRole.entries.associateWith { role ->
            val item = ledObj?.optJSONObject(role.name)
            val fallback = defaultLedProfiles().getValue(role)
            CueAlertLedProfile(
                effect = item?.optString("effect")
                    ?.let { runCatching { CueAlertLedEffect.valueOf(it) }.getOrNull() }
                    ?: fallback.effect,
                red = item?.optInt("red", fallback.red) ?: fallback.red,
                green = item?.optInt("green", fallback.green) ?: fallback.green,
                blue = item?.optInt("blue", fallback.blue) ?: fallback.blue,
                periodMs = item?.optInt("period_ms", fallback.periodMs) ?: fallback.periodMs,
                dutyPercent = item?.optInt("duty_percent", fallback.dutyPercent) ?: fallback.dutyPercent,
            )
        }

        // Each field missing from the bias object takes its default, and the finished config goes
        // through sanitized().
        val fallbackBias = defaultBiasConfig()
        val bias = CueAlertBiasConfig(
            smoothKernelSize = biasObj?.optInt("smooth_kernel_size", fallbackBias.smoothKernelSize)
                ?: fallbackBias.smoothKernelSize,
            baselineContextSamples = biasObj?.optInt(
                "baseline_context_samples",
                fallbackBias.baselineContextSamples,
            ) ?: fallbackBias.baselineContextSamples,
            activeMagFloorPercent = biasObj?.optInt(
                "active_mag_floor_percent",
                fallbackBias.activeMagFloorPercent,
            ) ?: fallbackBias.activeMagFloorPercent,
            referenceEnergyLoPercent = biasObj?.optInt(
                "reference_energy_lo_percent",
                fallbackBias.referenceEnergyLoPercent,
            ) ?: fallbackBias.referenceEnergyLoPercent,
            referenceEnergyHiPercent = biasObj?.optInt(
                "reference_energy_hi_percent",
                fallbackBias.referenceEnergyHiPercent,
            ) ?: fallbackBias.referenceEnergyHiPercent,
            followEnergyLoPercent = biasObj?.optInt(
                "follow_energy_lo_percent",
                fallbackBias.followEnergyLoPercent,
            ) ?: fallbackBias.followEnergyLoPercent,
            followEnergyHiPercent = biasObj?.optInt(
                "follow_energy_hi_percent",
                fallbackBias.followEnergyHiPercent,
            ) ?: fallbackBias.followEnergyHiPercent,
            invertOutput = biasObj?.optBoolean("invert_output", fallbackBias.invertOutput)
                ?: fallbackBias.invertOutput,
            scoreCenterMilli = biasObj?.optInt(
                "score_center_milli",
                fallbackBias.scoreCenterMilli,
            ) ?: fallbackBias.scoreCenterMilli,
            scoreScaleMilli = biasObj?.optInt(
                "score_scale_milli",
                fallbackBias.scoreScaleMilli,
            ) ?: fallbackBias.scoreScaleMilli,
            threshold1Milli = biasObj?.optInt(
                "threshold1_milli",
                fallbackBias.threshold1Milli,
            ) ?: fallbackBias.threshold1Milli,
            threshold2Milli = biasObj?.optInt(
                "threshold2_milli",
                fallbackBias.threshold2Milli,
            ) ?: fallbackBias.threshold2Milli,
            threshold3Milli = biasObj?.optInt(
                "threshold3_milli",
                fallbackBias.threshold3Milli,
            ) ?: fallbackBias.threshold3Milli,
        ).sanitized()

        // The version defaults to 5, an unknown operating mode becomes PRODUCT_TEST, and the
        // device number is padded to six digits, so a missing one reads as 000000.
        return CueAlertProductSettings(
            settingsVersion = root.optInt(
                "settings_version",
                5,
            ),
            operatingMode = runCatching {
                CueAlertOperatingMode.valueOf(
                    root.optString(
                        "operating_mode",
                        CueAlertOperatingMode.PRODUCT_TEST.name,
                    ),
                )
            }.getOrDefault(CueAlertOperatingMode.PRODUCT_TEST),
            deviceNumber = normalizeShortDeviceNumber(root.optString("device_number", "")),
            hapticProfiles = haptic,
            ledProfiles = led,
            biasConfig = bias,
            strokeModelThresholdMilli = sanitizeModelThresholdMilli(
                root.optInt(
                    "stroke_model_threshold_milli",
                    defaultStrokeModelThresholdMilli(),
                ),
                defaultStrokeModelThresholdMilli(),
            ),
            biasModelThresholdMilli = sanitizeModelThresholdMilli(
                root.optInt(
                    "bias_model_threshold_milli",
                    defaultBiasModelThresholdMilli(),
                ),
                defaultBiasModelThresholdMilli(),
            ),
        )
    }

    /**
     * List order is kept; floats are widened to doubles for JSON. The timestamp is
     * LocalDateTime.toString(), which LocalDateTime.parse reads back.
     */
    private fun serializeStrokeHistory(strokes: List<StrokeData>): String {
        val array = JSONArray()
        strokes.forEach { stroke ->
            val profileObj = JSONObject()
                .put("bias_curve_deg", JSONArray(stroke.profile.biasCurveDeg.map { it.toDouble() }))
                .put("hand_rotation_curve_deg", JSONArray(stroke.profile.handRotationCurveDeg.map { it.toDouble() }))
                .put("speed_curve_mps", JSONArray(stroke.profile.speedCurveMps.map { it.toDouble() }))
                .put(
                    "acceleration_curve_mps2",
                    JSONArray(stroke.profile.accelerationCurveMps2.map { it.toDouble() }),
                )
            array.put(
                JSONObject()
                    .put("", stroke.id)
                    .put("straightness", stroke.straightness)
                    .put("bias_x", stroke.biasX)
                    .put("bias_y", stroke.biasY)
                    .put("bias_score", stroke.biasScore)
                    .put("bias_class", stroke.biasClass.name)
                    .put("direction", stroke.direction.name)
                    .put("speed", stroke.speed)
                    .put("acceleration", stroke.acceleration)
                    .put("profile", profileObj)
                    .put("timestamp", stroke.timestamp.toString())
                    .put("protocol_version", stroke.protocolVersion)
                    .put("event_sequence", stroke.eventSequence),
            )
        }
        return array.toString()
    }

    /**
     * maxItems counts only kept strokes; array entries that are not objects are skipped and do not
     * count toward it.
     */
    private fun deserializeStrokeHistory(raw: String, maxItems: Int): List<StrokeData> {
        val array = JSONArray(raw)
        val result = ArrayList<StrokeData>()
        for (index in 0 until array.length()) {
            if (result.size >= maxItems) break
            val item = array.optJSONObject(index) ?: continue
            val stroke = deserializeStroke(item) ?: continue
            result.add(stroke)
        }
        return result
    }

    /**
     * The class name is used if it is valid. Otherwise the class is derived from degrees for
     * protocol 6 and above, or from the score for older protocols. The direction is taken from its
     * stored name or derived from the class.
     */
    private fun deserializeStroke(item: JSONObject): StrokeData? {
        val protocolVersion = item.optInt("protocol_version", 0)
        val legacyScore = item.optDouble("bias_score", 0.0).toFloat()
        val biasX = item.optDouble("bias_x", 0.0).toFloat()
        val biasClass = item.optString("bias_class")
            .takeIf { it.isNotBlank() }
            ?.let { runCatching { BiasClass.valueOf(it) }.getOrNull() }
            ?: if (protocolVersion >= 6) {
                biasClassFromDegrees(biasX)
            } else {
                biasClassFromScore(legacyScore)
            }
        val direction = item.optString("direction")
            .takeIf { it.isNotBlank() }
            ?.let { runCatching { BiasDirection.valueOf(it) }.getOrNull() }
            ?: biasDirectionFromClass(biasClass)
        val timestampRaw = item.optString("timestamp", "")
        // A missing or unparsable time becomes now, and loadStrokeHistory then stores it, so that
        // time becomes fixed.
        val timestamp = if (timestampRaw.isBlank()) {
            LocalDateTime.now()
        } else {
            runCatching { LocalDateTime.parse(timestampRaw) }.getOrNull() ?: LocalDateTime.now()
        }
        return StrokeData(
            id = item.optLong("", System.currentTimeMillis()),
            straightness = item.optDouble("straightness", 0.0).toFloat(),
            biasX = biasX,
            biasY = item.optDouble("bias_y", 0.0).toFloat(),
            biasScore = legacyScore,
            biasClass = biasClass,
            direction = direction,
            speed = item.optDouble("speed", 0.0).toFloat(),
            acceleration = item.optDouble("acceleration", 0.0).toFloat(),
            profile = deserializeStrokeProfile(item.optJSONObject("profile")),
            timestamp = timestamp,
            protocolVersion = protocolVersion,
            eventSequence = item.optLong("event_sequence", 0L),
        )
    }

    /**
     * A missing profile object gives the default StrokeProfile, and each missing curve gives an
     * empty list.
     */
    private fun deserializeStrokeProfile(obj: JSONObject?): StrokeProfile {
        if (obj == null) return StrokeProfile()
        return StrokeProfile(
            biasCurveDeg = obj.parseFloatArray("bias_curve_deg"),
            handRotationCurveDeg = obj.parseFloatArray("hand_rotation_curve_deg"),
            speedCurveMps = obj.parseFloatArray("speed_curve_mps"),
            accelerationCurveMps2 = obj.parseFloatArray("acceleration_curve_mps2"),
        )
    }

    /**
     * Non-numeric entries read as 0, so the list keeps the array's length.
     */
    private fun JSONObject.parseFloatArray(key: String): List<Float> {
        val array = optJSONArray(key) ?: return emptyList()
        return List(array.length()) { index ->
            array.optDouble(index, 0.0).toFloat()
        }
    }

    /**
     * Field names here must match those read in deserializeSecureCredential.
     */
    private fun serializeSecureCredential(credential: CueAlertSecureDeviceCredential): String {
        return JSONObject()
            .put("schema_version", credential.schemaVersion)
            .put("ble_name", credential.bleName)
            .put("device_number", credential.deviceNumber)
            .put("device_uuid", credential.deviceUuid)
            .put("public_key_der_base64url", credential.publicKeyDerBase64Url)
            .put("public_key_sha256", credential.publicKeySha256)
            .put("product_sn", credential.productSn)
            .toString()
    }

    /**
     * Returns null both for an empty entry and for a credential that fails validation after
     * normalization.
     */
    private fun deserializeSecureCredential(raw: String?): CueAlertSecureDeviceCredential? {
        if (raw.isNullOrBlank()) return null
        val obj = JSONObject(raw)
        return normalizeSecureCredential(
            CueAlertSecureDeviceCredential(
                schemaVersion = obj.optInt("schema_version", 1),
                bleName = obj.optString("ble_name", ""),
                deviceNumber = obj.optString("device_number", ""),
                deviceUuid = obj.optString("device_uuid", ""),
                publicKeyDerBase64Url = obj.optString("public_key_der_base64url", ""),
                publicKeySha256 = obj.optString("public_key_sha256", ""),
                productSn = obj.optString("product_sn", ""),
            ),
        )
    }

    /**
     * Text fields are trimmed. The UUID and hash keep only lowercase hex digits, so ABCD-12
     * becomes abcd12. The schema version is raised to at least 1. Null is returned when the result
     * fails isValid.
     */
    private fun normalizeSecureCredential(
        credential: CueAlertSecureDeviceCredential,
    ): CueAlertSecureDeviceCredential? {
        val normalized = credential.copy(
            schemaVersion = credential.schemaVersion.coerceAtLeast(1),
            bleName = credential.bleName.trim(),
            deviceNumber = normalizeShortDeviceNumber(credential.deviceNumber),
            deviceUuid = credential.deviceUuid.trim().lowercase(Locale.ROOT).filter { it in '0'..'9' || it in 'a'..'f' },
            publicKeyDerBase64Url = credential.publicKeyDerBase64Url.trim(),
            publicKeySha256 = credential.publicKeySha256.trim().lowercase(Locale.ROOT)
                .filter { it in '0'..'9' || it in 'a'..'f' },
            productSn = credential.productSn.trim(),
        )
        return if (normalized.isValid) normalized else null
    }

    /**
     * Keeps the last six digits, left-padded with zeros: A12 gives 000012, 1234567 gives 234567,
     * and input with no digits gives 000000, never blank.
     */
    private fun normalizeShortDeviceNumber(deviceNumber: String): String {
        val digits = deviceNumber.filter { it.isDigit() }.takeLast(6)
        return digits.padStart(6, '0')
    }

    /**
     * Keeps the last 15 digits, left-padded with zeros; input with no digits returns blank so
     * callers can reject it.
     */
    private fun normalizeBoundDeviceId(deviceId: String): String {
        val digits = deviceId.filter { it.isDigit() }.takeLast(15)
        if (digits.isBlank()) return ""
        return digits.padStart(15, '0')
    }

    /**
     * Digit input is padded like bound ids; input with no digits is kept as trimmed lowercase text
     * so it can still be matched.
     */
    private fun normalizeActivationDeviceNumber(deviceNumber: String): String {
        val digits = deviceNumber.filter { it.isDigit() }
        if (digits.isBlank()) return deviceNumber.trim().lowercase(Locale.ROOT)
        return digits.takeLast(15).padStart(15, '0')
    }

    /**
     * Accepts six two-digit hex groups separated by colons or dashes, in any case;
     * aa-bb-cc-dd-ee-ff gives AA:BB:CC:DD:EE:FF. Compact or otherwise formatted input returns
     * blank.
     */
    private fun normalizeMacAddress(macAddress: String): String {
        val compact = macAddress
            .trim()
            .uppercase(Locale.ROOT)
            .replace('-', ':')
        val parts = compact.split(':')
        if (parts.size != 6) return ""
        if (parts.any { it.length != 2 || it.any { ch -> !ch.isDigit() && ch !in 'A'..'F' } }) return ""
        return parts.joinToString(":")
    }

    /**
     * Reads the 12 hex digits as one number; the largest, 281474976710655, still fits in 15
     * decimal digits.
     */
    private fun macAddressToNumericId(macAddress: String): String {
        val compact = macAddress.replace(":", "")
        val value = compact.toLongOrNull(16) ?: return ""
        return value.toString().padStart(15, '0')
    }

    /**
     * Reverses macAddressToNumericId for values up to 281474976710655; a negative value or one
     * without digits gives null.
     */
    private fun numericIdToMacAddress(deviceId: String): String? {
        val normalized = normalizeBoundDeviceId(deviceId)
        if (normalized.isBlank()) return null
        val numericValue = normalized.toLongOrNull() ?: return null
        if (numericValue < 0L) return null
        // takeLast(12) keeps only the low 48 bits, so larger ids wrap around. 256 gives hex 100
        // and then 000000000100.
        val hex = numericValue.toString(16).padStart(12, '0').takeLast(12).uppercase(Locale.ROOT)
        return hex.chunked(2).joinToString(":")
    }

    /**
     * Trims whitespace and trailing slashes before comparing. Matching ignores case, so any
     * built-in endpoint reads as blank whatever its casing.
     */
    private fun normalizeServiceBaseUrl(baseUrl: String): String {
        val normalized = baseUrl.trim().trimEnd('/')
        if (normalized.isBlank()) return ""
        // Known built-in endpoints are treated as "not configured".
        if (normalized.equals(DEFAULT_SERVICE_BASE_URL, ignoreCase = true)) {
            return ""
        }
        // Further built-in endpoints that are also stored and shown as blank.
        val legacyDefaults = listOf(
            "http://203.0.113.10:8707",
            "https://203.0.113.10:8707",
            "http://203.0.113.20:8707",
            "https://203.0.113.20:8707",
            "https://www.service.example",
            "http://www.service.example",
        )
        if (legacyDefaults.any { normalized.equals(it, ignoreCase = true) }) {
            return ""
        }
        return normalized
    }
}

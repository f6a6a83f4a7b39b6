/*
 * Wraps a JSON-over-HTTP backend for app releases, user registration, device activation, stroke
 * usage, firmware metadata, firmware binaries and device credentials. Each public suspend function
 * switches to the IO dispatcher, builds a URL from the caller's base URL, and goes through
 * requestJson, which opens a connection via openConnection, writes an optional UTF-8 body and
 * parses the reply as a JSONObject. A non-2xx status throws IllegalStateException. For the calls
 * that check it, a reply whose "ok" flag is false or missing yields null, false or an empty list.
 * Response objects are mapped field by field with opt* defaults, so absent keys become
 * placeholders rather than errors.
 */
package com.weldalia.monitor.product

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no fields, so no state is kept between calls. Every request opens and disconnects its own
 * connection.
 */
class FirmwareServiceClient {
    suspend fun fetchLatestAppRelease(baseUrl: String): CueAlertAppRelease? = withContext(Dispatchers.IO) {
        val response = requestJson("$baseUrl/api/v1/apk/latest", "GET")
        // Returns null only for a 2xx reply without "ok": true. HTTP failures have already thrown
        // inside requestJson, so callers must handle both outcomes.
        if (!response.optBoolean("ok", false)) return@withContext null
        val release = response.optJSONObject("release") ?: return@withContext null
        // The title falls back to version_name, then to "--". For example, a release with only
        // version_name "1.4.0" gets title "1.4.0". Missing numbers become 0, and fileName defaults
        // to "app-release.apk".
        CueAlertAppRelease(
            id = release.optString("id", ""),
            versionName = release.optString("version_name", "--"),
            versionCode = release.optInt("version_code", 0),
            title = release.optString("title", release.optString("version_name", "--")),
            descriptionText = release.optString("description_text", ""),
            packageName = release.optString("package_name", ""),
            minSdk = release.optInt("min_sdk", 0),
            targetSdk = release.optInt("target_sdk", 0),
            fileName = release.optString("file_name", "app-release.apk"),
            sizeBytes = release.optLong("size_bytes", 0L),
            sha256 = release.optString("sha256", ""),
            status = release.optString("status", ""),
            createdAt = release.optString("created_at", ""),
            publishedAt = release.optString("published_at", ""),
            publicPageUrl = release.optString("public_page_url", ""),
            downloadUrl = release.optString("download_url", "")
        )
    }

    suspend fun autoRegisterUser(
        baseUrl: String,
        profile: CueAlertUserProfile,
        languageCode: String,
        appVersion: String
    ): CueAlertUserProfile = withContext(Dispatchers.IO) {
        // Sends the local profile's fields as they are, with the platform fixed to "android".
        val payload = JSONObject()
            .put("app_instance_id", profile.appInstanceId)
            .put("user_id", profile.userId)
            .put("user_name", profile.userName)
            .put("language", languageCode)
            .put("platform", "android")
            .put("app_version", appVersion)
            .put("registered_at", profile.registeredAt)
        val response = requestJson("$baseUrl/api/v1/mobile/users/auto-register", "POST", payload.toString())
        // There is no "ok" check here. If the reply lacks a "user" object, the local profile comes
        // back unchanged.
        val user = response.optJSONObject("user") ?: return@withContext profile
        // remoteId gets the same value as userId. That value comes from the server when present
        // and otherwise stays as the local one.
        val registeredId = user.optString("user_id", profile.userId)
        profile.copy(
            userId = registeredId,
            userName = user.optString("user_name", profile.userName),
            appInstanceId = user.optString("app_instance_id", profile.appInstanceId),
            registeredAt = user.optString("registered_at", profile.registeredAt),
            remoteId = registeredId
        )
    }

    suspend fun updateUserName(baseUrl: String, userId: String, userName: String): String = withContext(Dispatchers.IO) {
        // The name is trimmed for the payload and for both fallbacks below.
        val payload = JSONObject().put("user_name", userName.trim())
        val response = requestJson("$baseUrl/api/v1/mobile/users/$userId/name", "POST", payload.toString())
        // Returns the server's stored name when the reply has a "user" object, otherwise the
        // trimmed input. For example, "  Ann " yields "Ann" unless the server reports another
        // name.
        response.optJSONObject("user")?.optString("user_name", userName.trim()) ?: userName.trim()
    }

    suspend fun reportActivation(
        baseUrl: String,
        userId: String,
        deviceNumber: String,
        hardwareModel: String,
        firmwareVersion: String,
        appVersion: String
    ): Boolean = withContext(Dispatchers.IO) {
        val payload = JSONObject()
            .put("user_id", userId)
            .put("device_number", deviceNumber)
            .put("hardware_model", hardwareModel)
            .put("firmware_version", firmwareVersion)
            .put("app_version", appVersion)
        val response = requestJson("$baseUrl/api/v1/mobile/devices/activate", "POST", payload.toString())
        // Returns true only when the reply carries "ok": true. HTTP errors throw instead of
        // returning false.
        response.optBoolean("ok", false)
    }

    /**
     * The payload is forwarded unchanged, so its shape is entirely up to the caller.
     */
    suspend fun reportStrokeUsage(baseUrl: String, payload: JSONObject): Boolean = withContext(Dispatchers.IO) {
        requestJson("$baseUrl/api/v1/mobile/strokes", "POST", payload.toString()).optBoolean("ok", false)
    }

    suspend fun fetchLatestFirmware(baseUrl: String, hardwareModel: String): CueAlertFirmwareRelease? = withContext(Dispatchers.IO) {
        // Form encoding turns a space into "+". The raw hardwareModel is still the fallback
        // hardware_model of the parsed release.
        val encodedHw = URLEncoder.encode(hardwareModel, Charsets.UTF_8.name())
        val response = requestJson("$baseUrl/api/v1/firmware/latest?hardware_model=$encodedHw", "GET")
        if (!response.optBoolean("ok", false)) return@withContext null
        // Returns null when "release" is missing or not an object, even if "ok" is true.
        response.optJSONObject("release")?.toFirmwareRelease(hardwareModel)
    }

    suspend fun fetchSecureCredentialByDeviceId(baseUrl: String, deviceId: String): CueAlertSecureDeviceCredential? = withContext(Dispatchers.IO) {
        val encodedDeviceId = URLEncoder.encode(deviceId, Charsets.UTF_8.name())
        val response = requestJson("$baseUrl/api/v1/mobile/devices/secure-credential?device_id=$encodedDeviceId", "GET")
        if (!response.optBoolean("ok", false)) return@withContext null
        val credential = response.optJSONObject("credential") ?: return@withContext null
        // The credential keys are the snake_case forms of the field names. Every string is trimmed
        // before validation.
        val result = CueAlertSecureDeviceCredential(
            schemaVersion = credential.optInt("schema_version", 1),
            bleName = credential.optString("ble_name", "").trim(),
            deviceNumber = credential.optString("device_number", "").trim(),
            deviceUuid = credential.optString("device_uuid", "").trim(),
            publicKeyDerBase64Url = credential.optString("public_key_der_base64url", "").trim(),
            publicKeySha256 = credential.optString("public_key_sha256", "").trim(),
            productSn = credential.optString("product_sn", "").trim()
        )
        // Returns null unless the trimmed credential passes its isValid check.
        result.takeIf { it.isValid }
    }

    suspend fun fetchAvailableFirmwareReleases(baseUrl: String, hardwareModel: String): List<CueAlertFirmwareRelease> =
        withContext(Dispatchers.IO) {
            val encodedHw = URLEncoder.encode(hardwareModel, Charsets.UTF_8.name())
            val response = requestJson("$baseUrl/api/v1/firmware/releases?hardware_model=$encodedHw", "GET")
            if (!response.optBoolean("ok", false)) return@withContext emptyList()
            // optJSONArray gives null for a missing or non-array "releases". The nullable-receiver
            // extension turns that into an empty list.
            response.optJSONArray("releases").toFirmwareReleaseList(hardwareModel)
        }

    suspend fun downloadFirmware(url: String): ByteArray = withContext(Dispatchers.IO) {
        // Bypasses requestJson because the body is binary, not JSON.
        val connection = openConnection(url, "GET")
        connection.connect()
        val code = connection.responseCode
        // Disconnects before throwing. The error body is not read here.
        if (code !in 200..299) {
            connection.disconnect()
            error("Firmware download failed with HTTP $code")
        }
        // Holds the whole image in memory. readTimeout limits each blocking read, not the total
        // download time.
        val bytes = connection.inputStream.use { BufferedInputStream(it).readBytes() }
        connection.disconnect()
        bytes
    }

    /**
     * Returns the parsed 2xx body. It throws IllegalStateException on other statuses and
     * JSONException on a body that is not a JSON object.
     */
    private fun requestJson(url: String, method: String, body: String? = null): JSONObject {
        val connection = openConnection(url, method)
        // Whether a body is written depends on whether one is passed, not on the method. The body
        // must be written before responseCode is read, because reading the status ends the
        // request.
        if (body != null) {
            connection.doOutput = true
            BufferedOutputStream(connection.outputStream).use { stream ->
                stream.write(body.toByteArray(Charsets.UTF_8))
                stream.flush()
            }
        }
        // Sends the request if it was not sent already, and blocks until the status line arrives.
        val code = connection.responseCode
        val text = if (code in 200..299) {
            connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } else {
            // errorStream can be null, in which case the detail is empty. Otherwise the whole
            // error body goes into the exception message.
            val detail = connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            connection.disconnect()
            error("Service request failed with HTTP $code: $detail")
        }
        connection.disconnect()
        // An empty 2xx body, such as a 204 reply, fails here with JSONException.
        return JSONObject(text)
    }

    private fun openConnection(url: String, method: String): HttpURLConnection {
        // The cast assumes an http or https URL. Other schemes throw ClassCastException.
        return (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Times are in milliseconds: 10 s to connect and 15 s per read.
            connectTimeout = 10_000
            readTimeout = 15_000
            setRequestProperty("Accept", "application/json")
            // Only non-GET requests declare a JSON body type.
            if (method != "GET") setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
    }

    /**
     * The title falls back to version, then to "--". hardware_model falls back to the model the
     * caller asked for.
     */
    private fun JSONObject.toFirmwareRelease(defaultHardwareModel: String): CueAlertFirmwareRelease {
        return CueAlertFirmwareRelease(
            id = optString("id", ""),
            version = optString("version", "--"),
            hardwareModel = optString("hardware_model", defaultHardwareModel),
            protocolVersion = optInt("protocol_version", 0),
            title = optString("title", optString("version", "--")),
            markdownDescription = optString("markdown_description", ""),
            downloadUrl = optString("download_url", ""),
            fileName = optString("file_name", ""),
            sizeBytes = optLong("size_bytes", 0L),
            sha256 = optString("sha256", ""),
            publishedAt = optString("published_at", "")
        )
    }

    private fun JSONArray?.toFirmwareReleaseList(defaultHardwareModel: String): List<CueAlertFirmwareRelease> {
        if (this == null) return emptyList()
        return buildList {
            for (index in 0 until length()) {
                // Non-object entries are skipped, so the list can be shorter than the array. For
                // example, [obj, 5, obj] yields two releases.
                val item = optJSONObject(index) ?: continue
                add(item.toFirmwareRelease(defaultHardwareModel))
            }
        }
    }
}

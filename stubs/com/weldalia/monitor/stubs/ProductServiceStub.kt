// A small working replacement for the product service, which cannot be had here. It serves the
// endpoints that FirmwareServiceClient calls, on 127.0.0.1 only, keeps what it is sent (users,
// names, activations, stroke uploads) and serves firmware and app files from a folder, with each
// release's fields computed from its file.
package com.weldalia.monitor.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Folder layout: firmware/<hardware model>/<name>.bin (ESP-IDF app images; the version comes from
 * the image's app descriptor, release notes from <name>.md beside it), apk/<package>-<version
 * name>-<version code>.apk, devices/<15-digit device id>.json (the credential of a product card).
 * Paths may carry the app's "/ota" prefix.
 */
class ProductServiceStub(private val root: File, private val port: Int = 0) {
    private lateinit var server: HttpServer
    val users = linkedMapOf<String, JSONObject>()
    val activations = mutableListOf<JSONObject>()
    val strokeUploads = mutableListOf<JSONObject>()

    val baseUrl: String
        get() = "http://127.0.0.1:${server.address.port}"

    fun start(): ProductServiceStub {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/ota")
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val post = exchange.requestMethod == "POST"
        val body = if (post) {
            runCatching { JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8)) }.getOrNull()
                ?: return answer(exchange, 400, JSONObject().put("ok", false).put("error", "body must be a JSON object"))
        } else {
            null
        }
        val userName = Regex("/api/v1/mobile/users/([^/]+)/name").matchEntire(path)
        when {
            !post && path == "/api/v1/apk/latest" -> answer(exchange, 200, latestApk())
            !post && path == "/api/v1/firmware/latest" -> answer(exchange, 200, firmware(query["hardware_model"]).let { releases ->
                releases.firstOrNull()?.let { JSONObject().put("ok", true).put("release", it) } ?: notFound("no firmware for this model")
            })
            !post && path == "/api/v1/firmware/releases" -> answer(exchange, 200, JSONObject().put("ok", true).put("releases", JSONArray(firmware(query["hardware_model"]))))
            !post && path == "/api/v1/mobile/devices/secure-credential" -> answer(exchange, 200, credential(query["device_id"].orEmpty()))
            !post && path.startsWith("/files/") -> download(exchange, path.removePrefix("/files/"))
            post && path == "/api/v1/mobile/users/auto-register" -> answer(exchange, 200, register(body!!))
            post && userName != null -> rename(exchange, userName.groupValues[1], body!!)
            post && path == "/api/v1/mobile/devices/activate" -> answer(exchange, 200, activate(body!!))
            post && path == "/api/v1/mobile/strokes" -> answer(exchange, 200, upload(body!!))
            else -> answer(exchange, 404, notFound("no such endpoint"))
        }
    }

    private fun register(body: JSONObject): JSONObject = synchronized(users) {
        val instance = body.optString("app_instance_id")
        if (instance.isBlank()) return notFound("app_instance_id is required")
        // The same app instance keeps its user; a new one gets the id it asks for, or a fresh one.
        val user = users.values.firstOrNull { it.optString("app_instance_id") == instance }
            ?: JSONObject()
                .put("user_id", body.optString("user_id").ifBlank { UUID.randomUUID().toString().take(12) })
                .put("user_name", body.optString("user_name"))
                .put("app_instance_id", instance)
                .put("registered_at", body.optString("registered_at").ifBlank { Instant.now().toString() })
                .put("language", body.optString("language"))
                .also { users[it.getString("user_id")] = it }
        JSONObject().put("ok", true).put("user", user)
    }

    private fun rename(exchange: HttpExchange, userId: String, body: JSONObject) {
        val name = body.optString("user_name").trim()
        val user = synchronized(users) { users[userId] }
        when {
            user == null -> answer(exchange, 404, notFound("unknown user"))
            name.isBlank() -> answer(exchange, 400, notFound("user_name is required"))
            else -> answer(exchange, 200, JSONObject().put("ok", true).put("user", user.put("user_name", name)))
        }
    }

    private fun activate(body: JSONObject): JSONObject = synchronized(users) {
        if (body.optString("user_id") !in users || body.optString("device_number").isBlank()) {
            return notFound("unknown user or device")
        }
        activations += body
        JSONObject().put("ok", true)
    }

    private fun upload(body: JSONObject): JSONObject = synchronized(users) {
        if (body.optString("user_id") !in users || body.optString("event_id").isBlank()) return notFound("unknown user or event")
        strokeUploads += body
        JSONObject().put("ok", true)
    }

    private fun credential(deviceId: String): JSONObject {
        val file = File(root, "devices/${deviceId.filter(Char::isDigit)}.json")
        if (deviceId.isBlank() || !file.isFile) return notFound("unknown device")
        return JSONObject().put("ok", true).put("credential", JSONObject(file.readText()))
    }

    /** Every readable image for the model, newest version first. */
    private fun firmware(hardwareModel: String?): List<JSONObject> {
        val folder = File(root, "firmware/${hardwareModel.orEmpty()}")
        if (hardwareModel.isNullOrBlank() || !folder.isDirectory) return emptyList()
        return folder.listFiles { file -> file.name.endsWith(".bin") }.orEmpty().mapNotNull { file ->
            val bytes = file.readBytes()
            val version = StandInBand.appVersionOf(bytes) ?: return@mapNotNull null
            JSONObject()
                .put("id", "fw-$hardwareModel-$version")
                .put("version", version)
                .put("hardware_model", hardwareModel)
                .put("protocol_version", 7)
                .put("title", "CueAlert firmware $version")
                .put("markdown_description", File(folder, file.nameWithoutExtension + ".md").takeIf { it.isFile }?.readText().orEmpty())
                .put("download_url", "$baseUrl/files/firmware/$hardwareModel/${file.name}")
                .put("file_name", file.name)
                .put("size_bytes", bytes.size)
                .put("sha256", sha256(bytes))
                .put("published_at", Instant.ofEpochMilli(file.lastModified()).toString())
        }.sortedWith { a, b -> compareVersions(b.getString("version"), a.getString("version")) }
    }

    private fun compareVersions(a: String, b: String): Int {
        val x = a.split('.').map { it.toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.toIntOrNull() ?: 0 }
        return (0 until maxOf(x.size, y.size)).map { x.getOrElse(it) { 0 }.compareTo(y.getOrElse(it) { 0 }) }.firstOrNull { it != 0 } ?: 0
    }

    private fun latestApk(): JSONObject {
        val pattern = Regex("(.+)-(\\d+(?:\\.\\d+)*)-(\\d+)\\.apk")
        val latest = File(root, "apk").listFiles().orEmpty()
            .mapNotNull { file -> pattern.matchEntire(file.name)?.let { file to it.groupValues } }
            .maxByOrNull { (_, groups) -> groups[3].toLong() } ?: return notFound("no app release")
        val (file, groups) = latest
        val bytes = file.readBytes()
        val published = Instant.ofEpochMilli(file.lastModified()).toString()
        return JSONObject().put("ok", true).put(
            "release",
            JSONObject()
                .put("id", "apk-${groups[3]}")
                .put("version_name", groups[2])
                .put("version_code", groups[3].toInt())
                .put("title", "WeldaLia Monitor ${groups[2]}")
                .put("package_name", groups[1])
                .put("file_name", file.name)
                .put("size_bytes", bytes.size)
                .put("sha256", sha256(bytes))
                .put("status", "published")
                .put("created_at", published)
                .put("published_at", published)
                .put("download_url", "$baseUrl/files/apk/${file.name}"),
        )
    }

    private fun download(exchange: HttpExchange, relative: String) {
        val file = File(root, relative).canonicalFile
        if (!file.path.startsWith(root.canonicalPath) || !file.isFile) return answer(exchange, 404, notFound("no such file"))
        val bytes = file.readBytes()
        exchange.responseHeaders.add("Content-Type", "application/octet-stream")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun answer(exchange: HttpExchange, code: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun notFound(message: String) = JSONObject().put("ok", false).put("error", message)

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}

/** Runs the replacement alone: arguments are the port and the data folder. */
fun main(args: Array<String>) {
    val service = ProductServiceStub(File(args.getOrElse(1) { "service-data" }), args.getOrElse(0) { "8707" }.toInt()).start()
    println("Product service replacement on ${service.baseUrl} (set it as the app's service URL)")
}

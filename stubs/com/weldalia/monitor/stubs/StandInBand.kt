// Stand-in for the CueAlert band and the collector band, a device that cannot be had here. It is
// not a rebuild of the band's firmware: it lives on Robolectric's Bluetooth shadows, advertises the
// band's service, serves the characteristics of CueAlertBleUuids and answers reads, writes and
// notifications in the formats that CueAlertProtocol parses and builds. No real radio.
package com.weldalia.monitor.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import com.weldalia.monitor.bluetooth.CueAlertBleUuids
import com.weldalia.monitor.bluetooth.CueAlertLedState
import com.weldalia.monitor.bluetooth.CueAlertProductSettings
import com.weldalia.monitor.bluetooth.CueAlertProtocol
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.zip.CRC32
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.random.Random
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/**
 * One band. Create it once Robolectric's application exists; it switches the phone's Bluetooth on,
 * advertises, and accepts GATT connections to its address. Strokes, telemetry and the collector's
 * raw stream are built from the values given to [stroke] or from a seeded generator.
 */
class StandInBand(
    val address: String = "C0:FF:EE:00:01:0A",
    val name: String = "CueAlert-CA01",
    var firmwareVersion: String = "1.4.2",
    val hardwareModel: String = "ESP32-C3-MINI-1",
    val serialNumber: String = "CA01-0001",
    val rssi: Int = -58,
    seed: Int = 11,
) {
    private val random = Random(seed)
    private val radio = Executors.newSingleThreadScheduledExecutor { Thread(it, "stand-in band $address").apply { isDaemon = true } }
    private val adapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    private val keyPair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    private val publicKeyDer = keyPair.public.encoded
    private val deviceUuid = UUID.nameUUIDFromBytes(address.toByteArray()).toString().replace("-", "")
    private val publicKeySha256 = MessageDigest.getInstance("SHA-256").digest(publicKeyDer).toHex()

    /** The 15-digit device id printed on the product card: the address read as one number. */
    val deviceId: String = address.replace(":", "").toLong(16).toString().padStart(15, '0')
    /** The six-digit number the legacy authorization checks. */
    val deviceNumber: String = deviceId.takeLast(6)

    /** The text of the product card's QR code. */
    val pairingCode: String
        get() = "cuealert-secure:" + Base64.getUrlEncoder().withoutPadding().encodeToString(credentialJson().toString().toByteArray())

    /** The credential as the product service keeps it for this band's device id. */
    fun credentialJson(): JSONObject = JSONObject()
        .put("schema_version", 1)
        .put("ble_name", name)
        .put("device_number", deviceNumber)
        .put("device_uuid", deviceUuid)
        .put("public_key_der_base64url", Base64.getUrlEncoder().withoutPadding().encodeToString(publicKeyDer))
        .put("public_key_sha256", publicKeySha256)
        .put("product_sn", serialNumber)

    private val service = BluetoothGattService(CueAlertBleUuids.service, BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private val device: BluetoothDevice
    private val links = mutableListOf<Link>()
    private var poweredOn = true

    // What the band keeps.
    private var authorized = false
    private var secureSession = false
    private var led = CueAlertLedState(manualEnabled = false, red = 0, green = 0, blue = 0)
    private var settingsBytes = CueAlertProtocol.encodeProductSettings(CueAlertProductSettings(deviceNumber = deviceNumber))
    private var batteryPercent = 86
    private var usbPower = false
    private var sampleIndex = 1_000L
    private var worldAxy = 0f
    private var eventSequence = 0L
    private var runningPartition = "ota_0"
    private val diagLog = mutableListOf<ByteArray>()
    private var otaState = CueAlertProtocol.otaStateIdle
    private var otaError = 0
    private var otaTotal = 0L
    private var otaExpectedCrc = 0L
    private var otaImage = ByteArrayOutputStream()
    private var streamTask: ScheduledFuture<*>? = null
    private var telemetryTask: ScheduledFuture<*>? = null

    /** Every haptic preview command the band received, newest last. */
    val hapticPreviews = mutableListOf<ByteArray>()
    /** The settings the band keeps, as the app last wrote them. */
    val settings: CueAlertProductSettings
        get() = CueAlertProtocol.parseProductSettings(settingsBytes)!!
    val ledState: CueAlertLedState
        get() = led
    val diagnosticEntryCount: Int
        get() = synchronized(diagLog) { diagLog.size }
    val isConnected: Boolean
        get() = synchronized(links) { links.isNotEmpty() }

    init {
        val notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY
        val read = BluetoothGattCharacteristic.PROPERTY_READ
        val write = BluetoothGattCharacteristic.PROPERTY_WRITE
        listOf(
            CueAlertBleUuids.info to read,
            CueAlertBleUuids.telemetry to (read or notify),
            CueAlertBleUuids.stroke to notify,
            CueAlertBleUuids.ledControl to (read or write or notify),
            CueAlertBleUuids.rawStream to notify,
            CueAlertBleUuids.collectorControl to (read or write),
            CueAlertBleUuids.auth to (read or write),
            CueAlertBleUuids.settings to (read or write or notify),
            CueAlertBleUuids.otaControl to (read or write or notify),
            CueAlertBleUuids.otaData to (write or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE),
            CueAlertBleUuids.diagState to read,
            CueAlertBleUuids.diagControl to write,
            CueAlertBleUuids.diagStream to notify,
            CueAlertBleUuids.hapticPreview to write,
            CueAlertBleUuids.strokeProfile to notify,
        ).forEach { (uuid, properties) ->
            val characteristic = BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE)
            if (properties and notify != 0) {
                characteristic.addDescriptor(BluetoothGattDescriptor(CueAlertBleUuids.cccd, BluetoothGattDescriptor.PERMISSION_WRITE))
            }
            service.addCharacteristic(characteristic)
        }
        refreshReadableValues()
        shadowOf(adapter).setEnabled(true)
        device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { gatt -> radio.execute { accept(gatt) } }
        shadowOf(adapter.bluetoothLeScanner).addScanResult(advertisement())
    }

    /** Makes one stroke: the stroke event, then (unless curves is false) its stroke-local curves in chunks. */
    fun stroke(biasDeg: Float, handRotationDeg: Float = 0f, speedMps: Float = 2.4f, accelerationMps2: Float = 6f, durationMs: Int = 420, curves: Boolean = true) {
        radio.submit {
            eventSequence += 1
            // While the raw stream runs, the stroke ends at the last sample streamed and skips none;
            // otherwise the band's counter moves on by the stroke's length.
            val strokeSampleIndex = if (streamTask != null) (sampleIndex - 1).coerceAtLeast(0) else sampleIndex + durationMs / 5
            if (streamTask == null) sampleIndex = strokeSampleIndex
            val event = strokePacket(biasDeg, handRotationDeg, speedMps, accelerationMps2, durationMs, strokeSampleIndex)
            notifyAll(CueAlertBleUuids.stroke, event)
            if (curves) profileChunks(biasDeg, handRotationDeg, speedMps, accelerationMps2, durationMs, strokeSampleIndex).forEach { notifyAll(CueAlertBleUuids.strokeProfile, it) }
            synchronized(diagLog) { diagLog += diagEntry(biasDeg, accelerationMps2, durationMs, strokeSampleIndex) }
            refreshReadableValues()
        }.get()
    }

    /** Sends one telemetry notification with the band's current power and motion. */
    fun sendTelemetry() {
        radio.submit { notifyAll(CueAlertBleUuids.telemetry, telemetryPacket()) }.get()
    }

    /** Sends telemetry for the next sample, whose horizontal world acceleration is worldAxyMps2. */
    fun sendTelemetrySample(worldAxyMps2: Float) {
        radio.submit { sampleIndex += 1; worldAxy = worldAxyMps2; notifyAll(CueAlertBleUuids.telemetry, telemetryPacket()) }.get()
    }

    fun setPower(percent: Int, usb: Boolean) {
        radio.submit { batteryPercent = percent; usbPower = usb; refreshReadableValues() }.get()
    }

    /** Drops every link, as when the band goes out of range. */
    fun dropLinks() {
        radio.submit { synchronized(links) { links.toList() }.forEach(::closeLink) }.get()
    }

    /** Switches the band off for good: its links drop and new connections find nothing. */
    fun shutdown() {
        radio.submit { synchronized(links) { links.toList() }.forEach(::closeLink) }.get()
        shadowOf(device).setGattConnectionInterceptor(null)
        radio.shutdownNow()
    }

    private fun accept(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        val link = Link(gatt, shadow.gattCallback)
        shadow.setGattCallback(link)
        shadow.addDiscoverableService(service)
        service.characteristics.filter { it.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0 }
            .forEach(shadow::allowCharacteristicNotification)
        shadow.setRssi(rssi)
        synchronized(links) { links += link }
        if (poweredOn) shadow.notifyConnection(address)
    }

    private fun closeLink(link: Link) {
        synchronized(links) { links -= link }
        link.subscribed.clear()
        shadowOf(link.gatt).notifyDisconnection(address)
        authorized = false
        stopStream()
    }

    /** The app's GATT callback, wrapped so the band sees what the app writes before it is answered. */
    private inner class Link(val gatt: BluetoothGatt, val app: BluetoothGattCallback) : BluetoothGattCallback() {
        val subscribed = CopyOnWriteArraySet<UUID>()

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                synchronized(links) { links -= this }
                authorized = false
                radio.execute { if (synchronized(links) { links.isEmpty() }) stopStream() }
            }
            app.onConnectionStateChange(gatt, status, newState)
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(gatt, mtu, status)
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)
        override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) = app.onReadRemoteRssi(gatt, rssi, status)

        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) =
            app.onCharacteristicRead(gatt, characteristic, value, status)

        @Deprecated("Deprecated in Java")
        @Suppress("DEPRECATION")
        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) =
            app.onCharacteristicRead(gatt, characteristic, status)

        @Suppress("DEPRECATION")
        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            val accepted = onWrite(characteristic.uuid, characteristic.value ?: ByteArray(0))
            app.onCharacteristicWrite(gatt, characteristic, if (accepted) BluetoothGatt.GATT_SUCCESS else BluetoothGatt.GATT_FAILURE)
        }

        @Suppress("DEPRECATION")
        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            // Only a write of the enable-notification value counts, and a UUID leaves subscribed
            // only when closeLink clears the whole set. So a later write of the disable value
            // keeps notifications flowing here, whereas under the Bluetooth CCCD rule writing zero
            // stops them. A write that enables indications is not counted at all.
            if (descriptor.uuid == CueAlertBleUuids.cccd && descriptor.value?.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == true) {
                subscribed += descriptor.characteristic.uuid
            }
            app.onDescriptorWrite(gatt, descriptor, status)
        }
    }

    private fun notifyAll(uuid: UUID, value: ByteArray) {
        val characteristic = service.getCharacteristic(uuid)
        synchronized(links) { links.toList() }.filter { uuid in it.subscribed }.forEach { link ->
            link.app.onCharacteristicChanged(link.gatt, characteristic, value)
        }
    }

    /** Handles what the app writes; false answers the write with a GATT failure. */
    private fun onWrite(uuid: UUID, value: ByteArray): Boolean {
        val accepted = when (uuid) {
            CueAlertBleUuids.auth -> authorize(value)
            CueAlertBleUuids.ledControl -> authorized && ledCommand(value)
            CueAlertBleUuids.settings -> authorized && settingsCommand(value)
            CueAlertBleUuids.hapticPreview -> authorized && value.size >= 11 && hapticPreviews.add(value.copyOf())
            CueAlertBleUuids.otaControl -> authorized && otaCommand(value)
            CueAlertBleUuids.otaData -> authorized && otaData(value)
            CueAlertBleUuids.diagControl -> authorized && diagCommand(value)
            CueAlertBleUuids.collectorControl -> authorized && collectorCommand(value)
            else -> false
        }
        refreshReadableValues()
        return accepted
    }

    private fun authorize(value: ByteArray): Boolean {
        if (value.size < 4) return false
        val challengeCommand = (value[1].toInt() and 0xFF) == CueAlertProtocol.secureAuthCommandChallenge
        if (challengeCommand && value.size >= 36) {
            val challenge = value.copyOfRange(4, 36)
            val signature = Signature.getInstance("SHA256withECDSA").run {
                initSign(keyPair.private)
                update(challenge)
                sign()
            }
            authorized = true
            secureSession = true
            service.getCharacteristic(CueAlertBleUuids.auth).setValueCompat(
                packet(158) {
                    put(CueAlertProtocol.bleProtocolVersion.toByte()); put(1); putShort(1)
                    put(CueAlertProtocol.authMethodEcdsaP256.toByte()); put(signature.size.toByte())
                    put(deviceUuid.hexToBytes()); put(publicKeySha256.hexToBytes()); put(challenge); put(signature)
                },
            )
            return true
        }
        val number = String(value.copyOfRange(4, minOf(10, value.size)), Charsets.UTF_8)
        authorized = number == deviceNumber
        secureSession = false
        service.getCharacteristic(CueAlertBleUuids.auth).setValueCompat(
            packet(10) {
                put(CueAlertProtocol.bleProtocolVersion.toByte()); put(if (authorized) 1 else 0)
                putShort(if (authorized) 3600 else 0); put(deviceNumber.toByteArray())
            },
        )
        return true
    }

    private fun ledCommand(value: ByteArray): Boolean {
        led = CueAlertProtocol.parseLedState(value) ?: return false
        return true
    }

    /** Keeps what the app sends, under the band's own number, and answers with it. */
    private fun settingsCommand(value: ByteArray): Boolean {
        val received = CueAlertProtocol.parseProductSettings(value) ?: return false
        settingsBytes = CueAlertProtocol.encodeProductSettings(received.copy(deviceNumber = deviceNumber))
        val answer = settingsBytes
        radio.execute { notifyAll(CueAlertBleUuids.settings, answer) }
        return true
    }

    private fun otaData(value: ByteArray): Boolean {
        if (otaState != CueAlertProtocol.otaStateWriting || otaImage.size() + value.size > otaTotal) return false
        otaImage.write(value)
        return true
    }

    private fun otaCommand(value: ByteArray): Boolean {
        if (value.size < 12) return false
        val buffer = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN)
        buffer.position(1)
        val command = buffer.get().toInt() and 0xFF
        buffer.position(4)
        val size = buffer.int.toLong() and 0xFFFF_FFFFL
        val crc = buffer.int.toLong() and 0xFFFF_FFFFL
        when (command) {
            CueAlertProtocol.otaCommandBegin -> {
                otaState = CueAlertProtocol.otaStateWriting
                otaError = 0
                otaTotal = size
                otaExpectedCrc = crc
                otaImage = ByteArrayOutputStream()
            }
            CueAlertProtocol.otaCommandFinalize -> {
                val image = otaImage.toByteArray()
                otaState = when {
                    image.size.toLong() != otaTotal -> CueAlertProtocol.otaStateError.also { otaError = 1 }
                    crc32(image) != otaExpectedCrc -> CueAlertProtocol.otaStateError.also { otaError = 2 }
                    appVersionOf(image) == null -> CueAlertProtocol.otaStateError.also { otaError = 3 }
                    else -> CueAlertProtocol.otaStateReadyToApply
                }
            }
            CueAlertProtocol.otaCommandApply -> {
                if (otaState != CueAlertProtocol.otaStateReadyToApply) return false
                otaState = CueAlertProtocol.otaStateApplying
                radio.schedule({ reboot(appVersionOf(otaImage.toByteArray())!!) }, 200, TimeUnit.MILLISECONDS)
            }
            CueAlertProtocol.otaCommandAbort -> otaState = CueAlertProtocol.otaStateIdle
            else -> return false
        }
        radio.execute { notifyAll(CueAlertBleUuids.otaControl, otaStatusPacket()) }
        return true
    }

    /** Boots the new image: every link drops, and links that asked to auto-connect come back. */
    private fun reboot(version: String) {
        poweredOn = false
        val pending = synchronized(links) { links.toList() }
        pending.forEach(::closeLink)
        firmwareVersion = version
        runningPartition = if (runningPartition == "ota_0") "ota_1" else "ota_0"
        otaState = CueAlertProtocol.otaStateIdle
        otaImage = ByteArrayOutputStream()
        refreshReadableValues()
        radio.schedule({
            poweredOn = true
            // Requests made while the band was off connect now, as Android's auto-connect does.
            synchronized(links) { links.toList() }.filterNot { shadowOf(it.gatt).isClosed }
                .forEach { shadowOf(it.gatt).notifyConnection(address) }
        }, 300, TimeUnit.MILLISECONDS)
    }

    private fun diagCommand(value: ByteArray): Boolean {
        when (value.getOrNull(1)?.toInt()) {
            CueAlertProtocol.diagCommandClear -> synchronized(diagLog) { diagLog.clear() }
            CueAlertProtocol.diagCommandStartDump -> radio.execute {
                val entries = synchronized(diagLog) { diagLog.toList() }
                entries.chunked(4).forEachIndexed { index, chunk ->
                    notifyAll(CueAlertBleUuids.diagStream, packet(6 + chunk.size * 34) {
                        put(CueAlertProtocol.bleProtocolVersion.toByte()); put(chunk.size.toByte())
                        putShort(index.toShort()); putShort(entries.size.toShort())
                        chunk.forEach { put(it) }
                    })
                }
            }
            else -> return false
        }
        return true
    }

    private fun collectorCommand(value: ByteArray): Boolean {
        when (value.getOrNull(1)?.toInt()) {
            1 -> if (streamTask == null) {
                sampleIndex = 0
                streamTask = radio.scheduleAtFixedRate({ notifyAll(CueAlertBleUuids.rawStream, rawPacket()) }, 50, 50, TimeUnit.MILLISECONDS)
            }
            2 -> stopStream()
            else -> return false
        }
        return true
    }

    private fun stopStream() {
        streamTask?.cancel(false)
        streamTask = null
        refreshReadableValues()
    }

    /** Keeps the values that the app reads current. */
    private fun refreshReadableValues() {
        val info = listOf(
            "name" to name, "fw" to firmwareVersion, "hw" to hardwareModel,
            "proto" to CueAlertProtocol.bleProtocolVersion, "idf" to "v5.2.1", "dev" to deviceNumber,
            "uuid" to deviceUuid, "pksha" to publicKeySha256, "auth" to if (secureSession) "ecdsa-p256" else "device-number",
            "ota" to 1, "run" to runningPartition, "boot" to runningPartition, "otas" to 2, "otav" to 1, "bootok" to 1,
        ).joinToString(";") { (key, value) -> "$key=$value" }
        service.getCharacteristic(CueAlertBleUuids.info).setValueCompat(info.toByteArray())
        service.getCharacteristic(CueAlertBleUuids.telemetry).setValueCompat(telemetryPacket())
        service.getCharacteristic(CueAlertBleUuids.ledControl).setValueCompat(CueAlertProtocol.encodeLedState(led))
        service.getCharacteristic(CueAlertBleUuids.settings).setValueCompat(settingsBytes)
        service.getCharacteristic(CueAlertBleUuids.otaControl).setValueCompat(otaStatusPacket())
        if (service.getCharacteristic(CueAlertBleUuids.auth).value == null) {
            service.getCharacteristic(CueAlertBleUuids.auth).setValueCompat(ByteArray(10))
        }
        val entries = synchronized(diagLog) { diagLog.size }
        service.getCharacteristic(CueAlertBleUuids.diagState).setValueCompat(packet(16) {
            put(CueAlertProtocol.bleProtocolVersion.toByte()); put(0); putShort(256); putShort(entries.toShort()); putShort(34)
            putInt(0); putInt(sampleIndex.toInt())
        })
        service.getCharacteristic(CueAlertBleUuids.collectorControl).setValueCompat(packet(12) {
            put(CueAlertProtocol.bleProtocolVersion.toByte()); put(if (streamTask != null) 1 else 0); put(200.toByte()); put(0)
            putInt(sampleIndex.toInt()); putInt((sampleIndex * 5_000).toInt())
        })
    }

    private fun telemetryPacket(): ByteArray = packet(57) {
        val flags = (if (usbPower) 0x01 else 0) or 0x20 or 0x40 or 0x80
        put(CueAlertProtocol.bleProtocolVersion.toByte()); put(flags.toByte())
        putShort((3300 + batteryPercent * 9).toShort()); putShort(if (usbPower) 5000 else 0)
        put(batteryPercent.toByte()); put(200.toByte()); putInt(sampleIndex.toInt()); putShort(0)
        // accel x/y/z (g), gyro x/y/z (dps), temperature, world ax/ay/az/axy, trust, lateral, peak, roll/pitch/yaw
        listOf(0.02f * 1000, 0.01f * 1000, 0.99f * 1000, 12f, -4f, 3f, 31.5f * 10, 0f, 0f, 0f, worldAxy * 100, 0.97f * 1000, 0f, 0f, 0f, 0f, 0f)
            .forEach { putShort(it.roundToInt().toShort()) }
        put(0); putShort(0); putShort(0); putShort(0); putShort(eventSequence.toShort())
    }

    private fun strokePacket(biasDeg: Float, rotationDeg: Float, speed: Float, accel: Float, durationMs: Int, strokeSampleIndex: Long) = packet(24) {
        val direction = when {
            biasDeg <= -0.5f -> 1
            biasDeg >= 0.5f -> 2
            else -> 0
        }
        val straightness = (100f - abs(biasDeg).coerceAtMost(5f) / 5f * 100f)
        put(CueAlertProtocol.bleProtocolVersion.toByte()); put(direction.toByte())
        putShort((biasDeg / 5f * 1000).roundToInt().toShort()); putShort((straightness * 10).roundToInt().toShort())
        putShort((biasDeg * 1000).roundToInt().toShort()); putShort((rotationDeg * 1000).roundToInt().toShort())
        putShort((speed * 100).roundToInt().toShort()); putShort((accel * 100).roundToInt().toShort())
        putShort(durationMs.toShort()); putInt(strokeSampleIndex.toInt()); putInt(eventSequence.toInt())
    }

    /** Stroke-local curves at 50 Hz, shaped from the stroke's values with a little seeded noise. */
    private fun profileChunks(biasDeg: Float, rotationDeg: Float, speed: Float, accel: Float, durationMs: Int, strokeSampleIndex: Long): List<ByteArray> {
        val count = (durationMs / 20).coerceIn(2, 250)
        val phase = List(count) { it / (count - 1f) }
        val bias = phase.map { biasDeg * it + random.nextFloat() * 0.1f - 0.05f }
        val rotation = phase.map { rotationDeg * it }
        val speedCurve = phase.map { speed * sin(PI.toFloat() / 2 * it) }
        val accelCurve = phase.map { accel * sin(PI.toFloat() * it) }
        val chunks = (0 until count).chunked(13)
        return chunks.mapIndexed { index, indices ->
            packet(17 + indices.size * 8) {
                put(CueAlertProtocol.bleProtocolVersion.toByte()); put(1); put(index.toByte()); put(chunks.size.toByte()); put(indices.size.toByte())
                putShort(count.toShort()); putShort(durationMs.toShort()); putInt(strokeSampleIndex.toInt()); putInt(eventSequence.toInt())
                indices.forEach { putShort((bias[it] * 100).roundToInt().toShort()) }
                indices.forEach { putShort((rotation[it] * 100).roundToInt().toShort()) }
                indices.forEach { putShort((speedCurve[it] * 100).roundToInt().toShort()) }
                indices.forEach { putShort((accelCurve[it] * 100).roundToInt().toShort()) }
            }
        }
    }

    private fun diagEntry(biasDeg: Float, accel: Float, durationMs: Int, strokeSampleIndex: Long): ByteArray = packet(34) {
        putInt(strokeSampleIndex.toInt()); putShort(1800); putShort(240); putShort(930)
        putShort((accel * 100).roundToInt().toShort()); putShort(960)
        putShort(0); putShort((durationMs / 5).toShort()); putShort(0); putShort(0); putShort(0)
        putShort((accel * 100).roundToInt().toShort()); putShort((biasDeg / 5f * 1000).roundToInt().toShort())
        putShort(0); put(0); put(1); put(1); put(0)
    }

    private fun otaStatusPacket(): ByteArray = packet(20) {
        put(CueAlertProtocol.bleProtocolVersion.toByte()); put(otaState.toByte()); put(otaError.toByte()); put(0)
        putInt(otaTotal.toInt()); putInt(otaImage.size()); putInt(otaExpectedCrc.toInt()); putInt(crc32(otaImage.toByteArray()).toInt())
    }

    /** Ten frames of 200 Hz IMU data: a resting band with seeded noise and an occasional stroke. */
    private fun rawPacket(): ByteArray {
        val frames = 10
        val start = sampleIndex
        sampleIndex += frames
        return packet(12 + frames * 12) {
            put(CueAlertProtocol.bleProtocolVersion.toByte()); put(frames.toByte()); putShort((start / frames).toShort())
            putInt(start.toInt()); putInt((sampleIndex * 5_000).toInt())
            repeat(frames) { i ->
                val swing = if ((start + i) % 600 in 0L..60L) 600 * sin(PI * ((start + i) % 600) / 60).toFloat() else 0f
                listOf(swing + noise(20), noise(20), 1000 + noise(20), noise(30), swing * 4 + noise(30), noise(30))
                    .forEach { putShort(it.roundToInt().toShort()) }
            }
        }
    }

    private fun noise(amplitude: Int): Float = (random.nextFloat() * 2 - 1) * amplitude

    private fun advertisement(): ScanResult {
        val uuidBytes = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(CueAlertBleUuids.service.leastSignificantBits).putLong(CueAlertBleUuids.service.mostSignificantBits).array()
        val nameBytes = name.toByteArray()
        val record = byteArrayOf(2, 0x01, 0x06, 17, 0x07) + uuidBytes + byteArrayOf((nameBytes.size + 1).toByte(), 0x09) + nameBytes
        @Suppress("DEPRECATION")
        return ScanResult(device, ScanRecord.parseFromBytes(record), rssi, System.nanoTime())
    }

    @Suppress("DEPRECATION")
    private fun BluetoothGattCharacteristic.setValueCompat(bytes: ByteArray) {
        value = bytes
    }

    private fun packet(size: Int, fill: ByteBuffer.() -> Unit): ByteArray =
        ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).apply(fill).array()

    companion object {
        /** Reads the version of an ESP-IDF app image from its app descriptor (magic 0xABCD5432 at 32). */
        fun appVersionOf(image: ByteArray): String? {
            if (image.size < 80) return null
            val buffer = ByteBuffer.wrap(image).order(ByteOrder.LITTLE_ENDIAN)
            if (buffer.getInt(32) != 0xABCD5432.toInt()) return null
            return String(image, 48, 32, Charsets.UTF_8).substringBefore('\u0000').ifBlank { null }
        }

        /** Builds an ESP-IDF style app image of the given size whose descriptor carries version. */
        fun firmwareImage(version: String, size: Int = 4096, seed: Int = 3): ByteArray {
            val image = Random(seed).nextBytes(size)
            ByteBuffer.wrap(image).order(ByteOrder.LITTLE_ENDIAN).apply {
                // Only byte 0, the descriptor magic at 32 and the version at 48 are set. Every
                // other byte stays random, including the segment headers and the checksum that a
                // real ESP-IDF image carries. So appVersionOf and the band's finalize check accept
                // it, though it is not a bootable ESP-IDF image.
                put(0, 0xE9.toByte())
                putInt(32, 0xABCD5432.toInt())
                position(48)
                put(version.toByteArray().copyOf(32))
            }
            return image
        }

        private fun crc32(bytes: ByteArray): Long = CRC32().apply { update(bytes) }.value

        private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it.toInt() and 0xFF) }

        private fun String.hexToBytes(): ByteArray = chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }
}

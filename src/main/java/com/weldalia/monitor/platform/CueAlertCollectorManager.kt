/*
 * Runs one data-collection session at a time, either generated locally or streamed live from a BLE
 * band, and publishes progress through two StateFlows. A live capture is a chain of GATT
 * callbacks: connect, MTU request, service discovery, an optional info read that leads to an auth
 * write, a collector-control read, notification setup for the raw and stroke characteristics, and
 * finally a control write that turns the stream on. Each step either starts the next GATT
 * operation and returns, or records disconnectReason and disconnects. Incoming packets go to
 * coroutines that write samples through a SessionCaptureWriter and append stroke predictions to
 * the session store. Every disconnect, requested or not, clears the GATT fields and runs
 * finalizeDisconnected, which sets the session's final status from the recorded reason, the stop
 * flag and the sample count.
 */
package com.weldalia.monitor.platform

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.ParcelUuid
import com.weldalia.monitor.bluetooth.CueAlertBleUuids
import com.weldalia.monitor.bluetooth.CueAlertProtocol
import com.weldalia.monitor.bluetooth.CueAlertRawStreamPacket
import com.weldalia.monitor.bluetooth.CueAlertStrokeEvent
import java.util.ArrayDeque
import kotlin.math.max
import org.json.JSONObject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Holds at most one GATT connection and one active session; the per-connection fields are cleared
 * by closeGattOnly and the per-session fields by finalizeDisconnected.
 */
class CueAlertCollectorManager(
    context: Context,
    private val sessionStore: CueAlertSessionStore,
) {

    /**
     * The application context is used for the system service lookup and for connectGatt.
     */
    private val appContext = context.applicationContext
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling its siblings; close()
     * cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val bluetoothManager = appContext.getSystemService(BluetoothManager::class.java)
    /**
     * Null when the device has no Bluetooth; requireCollectorAvailable turns that into an
     * exception before any scan or live capture.
     */
    private val adapter: BluetoothAdapter? = bluetoothManager?.adapter

    /**
     * Phases set here are "idle", "scanning", "connecting", "subscribing", "collecting",
     * "completed", "cancelled" and "error".
     */
    private val _status = MutableStateFlow(CollectorStatus())
    val status: StateFlow<CollectorStatus> = _status.asStateFlow()

    /**
     * Internal so other classes in the module can write it; scanDevices replaces it with the final
     * list when a scan ends.
     */
    internal val _scanResults = MutableStateFlow<List<CueAlertScannedDevice>>(emptyList())
    val scanResults: StateFlow<List<CueAlertScannedDevice>> = _scanResults.asStateFlow()

    /**
     * Keyed by address and cleared at the start of each scan; startBleCapture looks here first
     * before asking the adapter.
     */
    internal val scannedDevices = linkedMapOf<String, BluetoothDevice>()
    /**
     * Characteristics still waiting for notifications to be enabled; subscribeNext takes one at a
     * time and onDescriptorWrite calls it again, so only one descriptor write is pending at once.
     */
    private val notificationQueue = ArrayDeque<BluetoothGattCharacteristic>()

    /**
     * Set by startBleCapture and cleared by closeGattOnly; stopCollection uses it to decide
     * whether there is a link to shut down.
     */
    private var currentGatt: BluetoothGatt? = null
    /**
     * These five are filled in onServicesDiscovered and set back to null by closeGattOnly.
     */
    private var infoCharacteristic: BluetoothGattCharacteristic? = null
    private var rawCharacteristic: BluetoothGattCharacteristic? = null
    private var strokeCharacteristic: BluetoothGattCharacteristic? = null
    private var collectorControlCharacteristic: BluetoothGattCharacteristic? = null
    private var authCharacteristic: BluetoothGattCharacteristic? = null

    /**
     * Non-null only while a session is open; handleRawPacket and handleStrokePacket drop data when
     * it is null.
     */
    private var sessionWriter: SessionCaptureWriter? = null
    private var activeSessionId: String? = null
    /**
     * A non-null value marks the session as failed when it is finalized; the first reason recorded
     * wins because the disconnect callback only sets one when none exists.
     */
    private var disconnectReason: String? = null
    /**
     * Set by stopCollection so a later disconnect is treated as intended and not given a reason of
     * its own.
     */
    private var manualStopRequested = false
    /**
     * Makes a second finalizeDisconnected call return at once while the first one is still
     * running.
     */
    private var finalizing = false
    /**
     * Filled from the info packet and required by authenticate; blank means the info read never
     * succeeded on this link.
     */
    private var lastDeviceNumber: String = ""
    /**
     * Default used when the info packet reports a protocol version of 0 or below.
     */
    private var lastProtocolVersion: Int = 7
    /**
     * Tells onCharacteristicWrite what a successful collector-control write should lead to.
     */
    private var controlWriteAction: ControlWriteAction = ControlWriteAction.NONE

    /**
     * Closes the GATT handle without a disconnect callback and cancels the scope, so coroutines
     * launched afterwards are cancelled straight away and the manager cannot be reused.
     */
    fun close() {
        currentGatt?.close()
        scope.cancel()
    }

    /**
     * Scans for devices advertising the CueAlert service until the completion is finished, either
     * by the scan callback or by the timeout task, and returns the devices in the order they were
     * first seen.
     */
    suspend fun scanDevices(timeoutMs: Long = 4_000): List<CueAlertScannedDevice> = withContext(Dispatchers.IO) {
        requireCollectorAvailable()
        // Scanning is refused while a session is starting or running, the same phases ensureIdle
        // blocks.
        if (_status.value.phase in setOf("starting", "connecting", "subscribing", "collecting")) {
            throw IllegalStateException("Stop the active collector before scanning again.")
        }
        val scanner = adapter?.bluetoothLeScanner
            ?: throw IllegalStateException("Bluetooth scanner is unavailable.")
        val results = linkedMapOf<String, CueAlertScannedDevice>()
        val completion = CompletableDeferred<List<CueAlertScannedDevice>>()
        // Clears devices from earlier scans so the lookup in startBleCapture only resolves what
        // this scan finds.
        scannedDevices.clear()
        _status.update { it.copy(phase = "scanning", mode = "ble", lastError = null) }
        // Filtering on the service UUID means only bands advertising that service are reported.
        val filters = listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(CueAlertBleUuids.service)).build())
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
        // The callback and the timeout task below share the results map and the completion, so
        // whichever finishes the completion first decides the returned list.
        val callback = CueAlertScanCallback(results, this@CueAlertCollectorManager, completion)

        try {
            scanner.startScan(filters, settings, callback)
            // Ends the scan with whatever was found once the timeout elapses.
            scope.launch { CueAlertScanTimeoutTask(timeoutMs, completion, results).run() }
            val finalResults = completion.await()
            _scanResults.value = finalResults
            _status.update { it.copy(phase = "idle", mode = "idle", lastError = null) }
            finalResults
        } catch (se: SecurityException) {
            _status.update { it.copy(phase = "error", lastError = "BLE permissions are missing.") }
            throw se
        } catch (e: Exception) {
            // A failed scan ends in the error phase, a cancelled one back in idle.
            val cancelled = e is CancellationException
            _status.update {
                it.copy(phase = if (cancelled) "idle" else "error", mode = "idle", lastError = if (cancelled) null else e.message)
            }
            throw e
        } finally {
            // Runs on success, failure and cancellation alike; any exception from stopScan is
            // ignored so it cannot replace the one being thrown.
            runCatching { scanner.stopScan(callback) }
        }
    }

    /**
     * Writes a whole synthetic capture in one call without Bluetooth: the status goes to
     * "collecting", the samples and predictions are stored, and then the session is completed.
     */
    suspend fun startMockSession(durationSeconds: Int, seed: Int = 7) {
        ensureIdle()
        // The seed becomes part of the fake address, e.g. seed 7 gives "mock-7".
        val deviceAddress = "mock-$seed"
        val metadata = JSONObject()
            .put("requested_duration_seconds", durationSeconds)
            .put("seed", seed)
            .toString()
        val session = sessionStore.createSession(
            source = "mock",
            sampleRateHz = 200,
            notes = "Generated on Android",
            deviceName = "Mock CueAlert Session",
            deviceAddress = deviceAddress,
            status = "collecting",
            metadataJson = metadata,
        )
        val writer = SessionCaptureWriter(sessionStore, session.id, sampleRateHz = 200)
        activeSessionId = session.id
        sessionWriter = writer
        _status.value = CollectorStatus(
            phase = "collecting",
            mode = "mock",
            sessionId = session.id,
            deviceName = session.deviceName,
            deviceAddress = session.deviceAddress,
            startedAt = session.startedAt,
            sampleRateHz = 200,
        )
        val mockCapture = MockCaptureGenerator.generate(durationSeconds, sampleRateHz = 200, seed = seed)
        // Example: with 2000 samples the loop starts packets at 0, 240, …, 1920; the last packet
        // holds 80 samples, copied from values 11520 to 12000.
        val samplesPerPacket = 240
        // Samples are stored as six interleaved values per sample index.
        for (startSample in 0 until mockCapture.totalSamples step samplesPerPacket) {
            val endSample = minOf(mockCapture.totalSamples, startSample + samplesPerPacket)
            val packetSamples = mockCapture.samples.copyOfRange(startSample * 6, endSample * 6)
            writer.appendPacket(startSample = startSample, flattenedSamples = packetSamples, sampleCount = endSample - startSample)
            publishWriterStats(writer)
        }
        mockCapture.predictions.forEach { prediction ->
            sessionStore.appendPrediction(session.id, prediction)
        }
        writer.flush()
        // The duration uses integer math, e.g. 2000 samples × 1000 / 200 Hz = 10000 ms.
        sessionStore.completeSession(
            sessionId = session.id,
            status = "completed",
            totalSamples = writer.totalSamples,
            durationMs = writer.totalSamples * 1000 / writer.sampleRateHz,
            metadataJson = mockCapture.metadataJson,
        )
        _status.update {
            it.copy(
                phase = "completed",
                packetsReceived = writer.packetsReceived,
                machineEvents = mockCapture.predictions.size,
                collectedSamples = writer.totalSamples,
                droppedSamples = writer.droppedSamples,
                rawStreamEnabled = false,
                lastError = null,
            )
        }
        // Cleared once the status reads "completed", which ensureIdle accepts, so a new session
        // can start.
        activeSessionId = null
        sessionWriter = null
    }

    /**
     * Creates the session record first, then only starts the GATT connection; everything after
     * that happens in gattCallback, and the call returns while the status is still "connecting".
     */
    suspend fun startBleCapture(device: CueAlertScannedDevice, notes: String = "Started from Android data lab") {
        ensureIdle()
        requireCollectorAvailable()
        // Prefers the device object from the latest scan and falls back to building one from the
        // address.
        val remoteDevice = scannedDevices[device.address]
            ?: adapter?.getRemoteDevice(device.address)
            ?: throw IllegalStateException("Selected BLE device is no longer available.")
        val metadata = JSONObject().put("collector_mode", "ble-live").toString()
        val session = sessionStore.createSession(
            source = "ble-live",
            sampleRateHz = 200,
            notes = notes,
            deviceName = device.name,
            deviceAddress = device.address,
            status = "collecting",
            metadataJson = metadata,
        )
        activeSessionId = session.id
        sessionWriter = SessionCaptureWriter(sessionStore, session.id, sampleRateHz = 200)
        // Per-connection flags are reset so values left from an earlier session cannot affect this
        // one.
        manualStopRequested = false
        disconnectReason = null
        finalizing = false
        controlWriteAction = ControlWriteAction.NONE
        _status.value = CollectorStatus(
            phase = "connecting",
            mode = "ble",
            sessionId = session.id,
            deviceName = device.name,
            deviceAddress = device.address,
            startedAt = session.startedAt,
            sampleRateHz = 200,
            lastError = null,
        )
        try {
            // autoConnect false asks for a direct connection, and TRANSPORT_LE forces an LE link.
            currentGatt = remoteDevice.connectGatt(appContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        } catch (se: SecurityException) {
            disconnectReason = "BLE permissions are missing."
            finalizeDisconnected()
            throw se
        } catch (ex: IllegalStateException) {
            disconnectReason = "Failed to open BLE GATT connection."
            finalizeDisconnected()
            throw ex
        }
    }

    /**
     * Has three paths: with no connection the session is finalized in a coroutine; with a
     * connection but no control characteristic the link is dropped at once; otherwise a stream-off
     * command is written and onCharacteristicWrite disconnects after it succeeds.
     */
    fun stopCollection() {
        manualStopRequested = true
        // Clearing the reason makes a stop count as intended; if the stop-command write then fails
        // in onCharacteristicWrite, a new reason is recorded and the session still ends as failed.
        disconnectReason = null
        val gatt = currentGatt
        val control = collectorControlCharacteristic
        if (gatt == null) {
            scope.launch { CueAlertDisconnectFinalizer(this@CueAlertCollectorManager).run() }
            return
        }
        if (control == null) {
            gatt.disconnect()
            return
        }
        controlWriteAction = ControlWriteAction.DISABLE_STREAM_AND_STOP
        control.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        control.value = CueAlertProtocol.buildCollectorControlCommand(false)
        // A write that cannot be started, or that throws, counts as false, and the link is dropped
        // directly.
        val started = runCatching { gatt.writeCharacteristic(control) }.getOrDefault(false)
        if (!started) {
            gatt.disconnect()
        }
    }

    /**
     * "idle", "scanning", "completed", "cancelled" and "error" all pass this check.
     */
    private fun ensureIdle() {
        if (_status.value.phase in setOf("starting", "connecting", "subscribing", "collecting")) {
            throw IllegalStateException("A collection is already active.")
        }
    }

    /**
     * Both a missing adapter and a switched-off adapter are reported as exceptions, not as status
     * changes.
     */
    private fun requireCollectorAvailable() {
        val current = adapter ?: throw IllegalStateException("Bluetooth LE is not available on this device.")
        if (!current.isEnabled) {
            throw IllegalStateException("Enable Bluetooth before collecting from the band.")
        }
    }

    /**
     * Each override continues the setup chain from where the last GATT operation ended; a
     * connected state with a non-success status matches neither branch in onConnectionStateChange
     * and is ignored.
     */
    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                _status.update { it.copy(phase = "connecting", lastError = null) }
                // If the MTU request cannot be started, discovery starts at once; otherwise
                // onMtuChanged starts it.
                runCatching { gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH) }
                if (!gatt.requestMtu(185)) {
                    discoverServices(gatt)
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Only an unexpected disconnect with no earlier reason gets one here: GATT_SUCCESS
                // reads as the band leaving, and any other status is shown with its raw number.
                if (!manualStopRequested && disconnectReason == null) {
                    disconnectReason = if (status == BluetoothGatt.GATT_SUCCESS) {
                        "The band disconnected."
                    } else {
                        "BLE connection lost (status $status)."
                    }
                }
                // The GATT fields are cleared right away, and the session is finalized in a
                // coroutine so the store work does not run on the callback.
                closeGattOnly()
                scope.launch { CueAlertDisconnectFinalizer(this@CueAlertCollectorManager).run() }
            }
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            // Discovery goes ahead whatever the status or the negotiated MTU.
            discoverServices(gatt)
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                disconnectReason = "BLE service discovery failed (status $status)."
                gatt.disconnect()
                return
            }
            val service = gatt.getService(CueAlertBleUuids.service)
            if (service == null) {
                disconnectReason = "CueAlert service was not found on the device."
                gatt.disconnect()
                return
            }
            infoCharacteristic = service.getCharacteristic(CueAlertBleUuids.info)
            rawCharacteristic = service.getCharacteristic(CueAlertBleUuids.rawStream)
            strokeCharacteristic = service.getCharacteristic(CueAlertBleUuids.stroke)
            collectorControlCharacteristic = service.getCharacteristic(CueAlertBleUuids.collectorControl)
            authCharacteristic = service.getCharacteristic(CueAlertBleUuids.auth)
            // The info characteristic is optional, but the other four must all exist or the link
            // is dropped.
            if (rawCharacteristic == null || strokeCharacteristic == null || collectorControlCharacteristic == null || authCharacteristic == null) {
                disconnectReason = "Updated raw-collection characteristics were not found on the device."
                gatt.disconnect()
                return
            }
            // Order of the next step: read info if it exists and the read starts; otherwise read
            // collector control; if that cannot start either, go straight to subscribing.
            val info = infoCharacteristic
            if (info != null && gatt.readCharacteristic(info)) {
                return
            }
            if (readCollectorControl(gatt)) {
                return
            }
            subscribeToCollection(gatt)
        }

        override fun onCharacteristicRead(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
            status: Int,
        ) {
            // A failed info read still tries the control read; a failed control read, or an info
            // read whose fallback cannot start, goes on to subscribing without that data.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                if (characteristic.uuid == CueAlertBleUuids.info && readCollectorControl(gatt)) {
                    return
                }
                subscribeToCollection(gatt)
                return
            }
            when (characteristic.uuid) {
                CueAlertBleUuids.info -> {
                    handleInfoPacket(value)
                    // On success the auth write's callback, not this method, continues with the
                    // control read.
                    if (authenticate(gatt)) {
                        return
                    }
                    if (readCollectorControl(gatt)) {
                        return
                    }
                    subscribeToCollection(gatt)
                }
                CueAlertBleUuids.collectorControl -> {
                    handleCollectorControlPacket(value)
                    subscribeToCollection(gatt)
                }
            }
        }

        // Pre-API 33 callback; forwards to the value-carrying overload.
        @Suppress("DEPRECATION")
        override fun onCharacteristicRead(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int,
        ) {
            // A null value becomes an empty array so the shared handler always receives bytes.
            onCharacteristicRead(gatt, characteristic, characteristic.value ?: ByteArray(0), status)
        }

        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
        ) {
            when (characteristic.uuid) {
                CueAlertBleUuids.rawStream -> {
                    // Packets the parser rejects (null) are dropped without affecting the
                    // connection.
                    val packet = CueAlertProtocol.parseRawStreamPacket(value) ?: return
                    handleRawPacket(packet)
                }
                CueAlertBleUuids.stroke -> {
                    val event = CueAlertProtocol.parseStroke(value) ?: return
                    handleStrokePacket(event)
                }
            }
        }

        // Pre-API 33 callback; forwards to the value-carrying overload.
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
        ) {
            onCharacteristicChanged(gatt, characteristic, characteristic.value ?: ByteArray(0))
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            // Each successful descriptor write enables the next queued characteristic; after the
            // last one subscribeNext turns on the stream.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                disconnectReason = "BLE notification setup failed (status $status)."
                gatt.disconnect()
                return
            }
            subscribeNext(gatt)
        }

        override fun onCharacteristicWrite(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int,
        ) {
            when (characteristic.uuid) {
                // A successful auth write goes on to the control read, or to subscribing if that
                // read cannot start.
                CueAlertBleUuids.auth -> {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        disconnectReason = "Collector authorization failed (status $status)."
                        gatt.disconnect()
                        return
                    }
                    if (readCollectorControl(gatt)) {
                        return
                    }
                    subscribeToCollection(gatt)
                }
                CueAlertBleUuids.collectorControl -> {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        disconnectReason = "Collector control write failed (status $status)."
                        gatt.disconnect()
                        return
                    }
                    when (controlWriteAction) {
                        // Only this confirmation moves the phase to "collecting".
                        ControlWriteAction.ENABLE_STREAM -> {
                            controlWriteAction = ControlWriteAction.NONE
                            _status.update {
                                it.copy(
                                    phase = "collecting",
                                    rawStreamEnabled = true,
                                    lastError = null,
                                )
                            }
                        }
                        // The disconnect here triggers onConnectionStateChange, which finalizes
                        // the session as a manual stop.
                        ControlWriteAction.DISABLE_STREAM_AND_STOP -> {
                            controlWriteAction = ControlWriteAction.NONE
                            _status.update { it.copy(rawStreamEnabled = false, lastError = null) }
                            gatt.disconnect()
                        }
                        ControlWriteAction.NONE -> Unit
                    }
                }
            }
        }
    }

    /**
     * Called from either the connect or the MTU callback; a discovery that cannot be started ends
     * the connection with a reason.
     */
    private fun discoverServices(gatt: BluetoothGatt) {
        _status.update { it.copy(phase = "connecting", lastError = null) }
        if (!gatt.discoverServices()) {
            disconnectReason = "Failed to start BLE service discovery."
            gatt.disconnect()
        }
    }

    /**
     * Returns true only when a read was actually started, so callers fall through to the next step
     * otherwise; exceptions also count as false.
     */
    private fun readCollectorControl(gatt: BluetoothGatt): Boolean {
        val characteristic = collectorControlCharacteristic ?: return false
        return runCatching { gatt.readCharacteristic(characteristic) }.getOrDefault(false)
    }

    /**
     * The queue is cleared first so repeated calls cannot enable the same characteristic twice;
     * raw comes before stroke.
     */
    private fun subscribeToCollection(gatt: BluetoothGatt) {
        val raw = rawCharacteristic
        val stroke = strokeCharacteristic
        if (raw == null || stroke == null) {
            disconnectReason = "Missing raw-stream or stroke characteristic on the device."
            gatt.disconnect()
            return
        }
        notificationQueue.clear()
        notificationQueue.add(raw)
        notificationQueue.add(stroke)
        _status.update { it.copy(phase = "subscribing", lastError = null) }
        subscribeNext(gatt)
    }

    private fun subscribeNext(gatt: BluetoothGatt) {
        // An empty queue means every notification is enabled, which ends the subscription phase.
        val next = if (notificationQueue.isEmpty()) null else notificationQueue.removeFirst()
        if (next == null) {
            enableRawStream(gatt, enable = true)
            return
        }
        // setCharacteristicNotification only enables local delivery; the CCCD write below is what
        // tells the band to send notifications.
        if (!gatt.setCharacteristicNotification(next, true)) {
            disconnectReason = "Failed to enable notifications for ${next.uuid}."
            gatt.disconnect()
            return
        }
        val descriptor = next.getDescriptor(CueAlertBleUuids.cccd)
        if (descriptor == null) {
            disconnectReason = "Missing notification descriptor for ${next.uuid}."
            gatt.disconnect()
            return
        }
        descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        if (!gatt.writeDescriptor(descriptor)) {
            disconnectReason = "Failed to write notification descriptor."
            gatt.disconnect()
        }
    }

    /**
     * Records the intended follow-up before writing so onCharacteristicWrite can act on it; with
     * enable true the follow-up is moving to "collecting".
     */
    private fun enableRawStream(gatt: BluetoothGatt, enable: Boolean) {
        val characteristic = collectorControlCharacteristic
        if (characteristic == null) {
            disconnectReason = "Collector control characteristic is unavailable."
            gatt.disconnect()
            return
        }
        controlWriteAction = if (enable) {
            ControlWriteAction.ENABLE_STREAM
        } else {
            ControlWriteAction.DISABLE_STREAM_AND_STOP
        }
        characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        characteristic.value = CueAlertProtocol.buildCollectorControlCommand(enable)
        if (!gatt.writeCharacteristic(characteristic)) {
            disconnectReason = "Failed to write collector control command."
            gatt.disconnect()
        }
    }

    /**
     * Returns true when no further step should run here: the auth write is pending, there is no
     * auth characteristic, or authorization failed and the link is closing. The device number
     * comes from the info read, so it is blank if info was never read. It is also reset to blank
     * on each disconnect.
     */
    private fun authenticate(gatt: BluetoothGatt): Boolean {
        val characteristic = authCharacteristic ?: return true
        if (lastDeviceNumber.isBlank()) {
            disconnectReason = "Missing device number for collector authorization."
            gatt.disconnect()
            return true
        }
        controlWriteAction = ControlWriteAction.NONE
        characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        characteristic.value = CueAlertProtocol.encodeAuthRequest(lastProtocolVersion, lastDeviceNumber)
        if (!gatt.writeCharacteristic(characteristic)) {
            disconnectReason = "Failed to send collector authorization."
            gatt.disconnect()
            return true
        }
        return true
    }

    private fun handleInfoPacket(raw: ByteArray) {
        val info = CueAlertProtocol.parseDeviceInfo(raw)
        lastDeviceNumber = info.deviceNumber
        // A reported version of 0 or below falls back to 7, e.g. 0 gives 7 and 9 stays 9; the
        // metadata below stores the reported value, not the fallback.
        lastProtocolVersion = info.protocolVersion.takeIf { it > 0 } ?: 7
        val sessionId = activeSessionId ?: return
        // The session record is updated in a coroutine, while the status is updated at once; a
        // blank name keeps the existing one in both.
        scope.launch {
            sessionStore.updateSession(sessionId) { record ->
                record.copy(
                    deviceName = info.name.ifBlank { record.deviceName },
                    metadataJson = mergeJson(
                        record.metadataJson,
                        "firmware_version" to info.firmwareVersion,
                        "hardware_model" to info.hardwareModel,
                        "protocol_version" to info.protocolVersion,
                        "idf_version" to info.idfVersion,
                    ),
                )
            }
        }
        _status.update { current ->
            current.copy(
                deviceName = info.name.ifBlank { current.deviceName },
                lastError = null,
            )
        }
    }

    private fun handleCollectorControlPacket(raw: ByteArray) {
        val state = CueAlertProtocol.parseCollectorControlState(raw) ?: return
        // Rates below 1 are raised to 1, e.g. 0 becomes 1, so later duration math never uses a
        // rate of zero or less.
        sessionWriter?.sampleRateHz = state.sampleRateHz.coerceAtLeast(1)
        _status.update {
            it.copy(
                sampleRateHz = state.sampleRateHz.coerceAtLeast(1),
                rawStreamEnabled = state.streamEnabled,
                lastError = null,
            )
        }
    }

    private fun handleRawPacket(packet: CueAlertRawStreamPacket) {
        val writer = sessionWriter ?: return
        // Each packet is written in its own coroutine through the task, which also gets the
        // manager so it can publish writer stats.
        scope.launch { CueAlertPacketWriteTask(writer, packet, this@CueAlertCollectorManager).run() }
    }

    private fun handleStrokePacket(event: CueAlertStrokeEvent) {
        val writer = sessionWriter ?: return
        val sessionId = activeSessionId ?: return
        // The stroke is reported at its last sample; derive the first one from its duration.
        val durationSamples = maxOf(1, (event.durationMs * writer.sampleRateHz / 1000.0).toInt())
        val endSampleIndex = event.sampleIndex.toInt()
        // Clamped at 0 so a stroke near the start never gets a negative index, e.g. end 10 with 50
        // samples gives 0.
        val startSampleIndex = max(0, endSampleIndex - durationSamples + 1)
        scope.launch {
            val annotationJson = JSONObject()
                .put("direction", event.direction.name)
                .put("event_sequence", event.eventSequence)
                .put("straightness", event.straightness)
                .put("speed_mps", event.speed)
                .put("peak_accel_ms2", event.acceleration)
                .toString()
            sessionStore.appendPrediction(
                sessionId,
                IntervalRecord(
                    startSample = startSampleIndex,
                    endSample = endSampleIndex,
                    label = "machine-suggested",
                    reviewer = null,
                    source = "firmware-rule-detector",
                    score = event.score,
                    metadataJson = annotationJson,
                ),
            )
            // The counter only goes up after the prediction has been stored.
            _status.update { it.copy(machineEvents = it.machineEvents + 1) }
        }
    }

    /**
     * Internal so the packet write task can push the writer's counters into the status after each
     * packet.
     */
    internal fun publishWriterStats(writer: SessionCaptureWriter) {
        _status.update {
            it.copy(
                sampleRateHz = writer.sampleRateHz,
                packetsReceived = writer.packetsReceived,
                collectedSamples = writer.totalSamples,
                droppedSamples = writer.droppedSamples,
            )
        }
    }

    /**
     * Ends the current session after any disconnect or failed connection attempt; the fields are
     * read into locals first so the reset in finally cannot change the outcome half way.
     */
    internal suspend fun finalizeDisconnected() {
        if (finalizing) {
            return
        }
        finalizing = true
        val resolvedWriter = sessionWriter
        val resolvedSessionId = activeSessionId
        val resolvedReason = disconnectReason
        val resolvedManualStop = manualStopRequested
        try {
            // Flushed before the sample count is read, so buffered samples count toward the final
            // status.
            resolvedWriter?.flush()
            // With no open session only the status changes: "error" if a reason exists, otherwise
            // "idle".
            if (resolvedSessionId == null || resolvedWriter == null) {
                _status.update {
                    it.copy(
                        phase = if (resolvedReason != null) "error" else "idle",
                        rawStreamEnabled = false,
                        lastError = resolvedReason,
                    )
                }
                return
            }
            val totalSamples = resolvedWriter.totalSamples
            // Example: 3000 samples at 200 Hz give 15000 ms; a rate of 0 or below gives 0.
            val durationMs = if (resolvedWriter.sampleRateHz > 0) {
                totalSamples * 1000 / resolvedWriter.sampleRateHz
            } else {
                0
            }
            // A recorded reason always means failure; a manual stop is "completed" with samples
            // and "cancelled" without; an unrequested end with no reason is "completed" only if
            // samples arrived.
            val finalStatus = when {
                resolvedReason != null -> "failed"
                resolvedManualStop && totalSamples > 0 -> "completed"
                resolvedManualStop -> "cancelled"
                totalSamples > 0 -> "completed"
                else -> "failed"
            }
            sessionStore.completeSession(resolvedSessionId, finalStatus, totalSamples, durationMs)
            _status.update {
                // A "failed" session with no reason appears as phase "cancelled", since only a
                // reason produces "error".
                it.copy(
                    phase = if (resolvedReason != null) "error" else if (finalStatus == "completed") "completed" else "cancelled",
                    packetsReceived = resolvedWriter.packetsReceived,
                    collectedSamples = totalSamples,
                    droppedSamples = resolvedWriter.droppedSamples,
                    rawStreamEnabled = false,
                    lastError = resolvedReason,
                )
            }
        } finally {
            // The reset runs even if the flush or the store throws, so the next session starts
            // from clean fields.
            activeSessionId = null
            sessionWriter = null
            controlWriteAction = ControlWriteAction.NONE
            manualStopRequested = false
            disconnectReason = null
            finalizing = false
        }
    }

    /**
     * Forgets the connection only, not the session; the device number is also cleared, so a later
     * link has to read info again before authenticate can succeed.
     */
    private fun closeGattOnly() {
        notificationQueue.clear()
        infoCharacteristic = null
        rawCharacteristic = null
        strokeCharacteristic = null
        collectorControlCharacteristic = null
        authCharacteristic = null
        lastDeviceNumber = ""
        lastProtocolVersion = 7
        currentGatt?.close()
        currentGatt = null
    }

    private fun mergeJson(base: String, vararg updates: Pair<String, Any?>): String {
        // A base that does not parse is replaced by an empty object, which drops its old content;
        // org.json's put with a null value removes that key.
        val json = runCatching { JSONObject(base) }.getOrDefault(JSONObject())
        updates.forEach { (key, value) ->
            json.put(key, value)
        }
        return json.toString()
    }

    /**
     * Which follow-up the next successful collector-control write should trigger; set before each
     * write and reset to NONE once it has been handled.
     */
    private enum class ControlWriteAction {
        NONE,
        ENABLE_STREAM,
        DISABLE_STREAM_AND_STOP,
    }
}

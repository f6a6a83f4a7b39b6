package com.weldalia.monitor.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.ParcelUuid
import com.weldalia.monitor.data.BandConnectionPhase
import com.weldalia.monitor.data.BandState
import com.weldalia.monitor.product.CueAlertSecureDeviceCredential
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID
import java.util.zip.CRC32
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * GATT client for the bound CueAlert band: pairing scan, connection and setup, authorization, live
 * telemetry and strokes, settings, LED, haptic preview, OTA and the diagnostic log. GATT operations
 * run one at a time under gattLock; each waits for its callback through a CompletableDeferred.
 */
class CueAlertBleManager(context: Context) {

    /**
     * The band's diagnostic ring buffer as read in one dump: its state and every entry.
     */
    data class DiagnosticLogDump(
        val state: CueAlertDiagLogState,
        val entries: List<CueAlertDiagLogEntry>,
    )

    private val appContext = context.applicationContext
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val bluetoothManager = appContext.getSystemService(BluetoothManager::class.java)
    private val adapter: BluetoothAdapter? = bluetoothManager?.adapter
    private val gattLock = Mutex()
    private val random = SecureRandom()

    private val _bandState = MutableStateFlow(BandState())
    val bandState: StateFlow<BandState> = _bandState.asStateFlow()

    private val _deviceInfo = MutableStateFlow(CueAlertDeviceInfo())
    val deviceInfo: StateFlow<CueAlertDeviceInfo> = _deviceInfo.asStateFlow()

    private val _authState = MutableStateFlow(CueAlertAuthState())
    val authState: StateFlow<CueAlertAuthState> = _authState.asStateFlow()

    private val _pairableDevices = MutableStateFlow<List<CueAlertScannedDevice>>(emptyList())
    val pairableDevices: StateFlow<List<CueAlertScannedDevice>> = _pairableDevices.asStateFlow()

    private val _pairingScanState = MutableStateFlow(CueAlertDeviceScanState())
    val pairingScanState: StateFlow<CueAlertDeviceScanState> = _pairingScanState.asStateFlow()

    private val _telemetry = MutableStateFlow(CueAlertTelemetry())
    val telemetry: StateFlow<CueAlertTelemetry> = _telemetry.asStateFlow()

    private val _ledState = MutableStateFlow(CueAlertLedState())
    val ledState: StateFlow<CueAlertLedState> = _ledState.asStateFlow()

    private val _productSettings = MutableStateFlow(CueAlertProductSettings())
    val productSettings: StateFlow<CueAlertProductSettings> = _productSettings.asStateFlow()

    private val _otaStatus = MutableStateFlow(CueAlertOtaStatus())
    val otaStatus: StateFlow<CueAlertOtaStatus> = _otaStatus.asStateFlow()

    private val _strokeEvents = MutableSharedFlow<CueAlertStrokeEvent>(extraBufferCapacity = 64)
    val strokeEvents: SharedFlow<CueAlertStrokeEvent> = _strokeEvents.asSharedFlow()

    private val _strokeProfileEvents = MutableSharedFlow<CueAlertStrokeProfileEvent>(extraBufferCapacity = 64)
    val strokeProfileEvents: SharedFlow<CueAlertStrokeProfileEvent> = _strokeProfileEvents.asSharedFlow()

    /**
     * The credential of a band bound through its secure pairing code; with it the band must sign a
     * fresh challenge, without it the legacy device-number check runs.
     */
    @Volatile
    var boundSecureDevice: CueAlertSecureDeviceCredential? = null

    private val pairableResults = linkedMapOf<String, CueAlertScannedDevice>()
    private var pairingScanCallback: ScanCallback? = null
    private var pairingScanTimeout: Job? = null

    @Volatile
    private var currentGatt: BluetoothGatt? = null
    private var characteristics: Map<UUID, BluetoothGattCharacteristic> = emptyMap()
    private var setupJob: Job? = null
    private var rssiJob: Job? = null
    private var userDisconnect = false

    @Volatile
    private var pendingRead: CompletableDeferred<Pair<Int, ByteArray>>? = null
    @Volatile
    private var pendingWrite: CompletableDeferred<Int>? = null
    @Volatile
    private var pendingDescriptor: CompletableDeferred<Int>? = null
    private var pendingDiagEntries: CompletableDeferred<List<CueAlertDiagLogEntry>>? = null
    private val diagEntries = mutableListOf<CueAlertDiagLogEntry>()
    private var diagExpected = 0

    private val protocolVersion: Int
        get() = _deviceInfo.value.protocolVersion.takeIf { it > 0 } ?: CueAlertProtocol.bleProtocolVersion

    fun scanPairableDevices() {
        val scanner = adapter?.takeIf { it.isEnabled }?.bluetoothLeScanner
        if (scanner == null) {
            _pairingScanState.value = CueAlertDeviceScanState(lastError = "Enable Bluetooth to scan for bands.")
            return
        }
        stopPairableDeviceScan(true)
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val address = result.device?.address ?: return
                val advertisedName = result.scanRecord?.deviceName.orEmpty()
                val name = runCatching { result.device.name }.getOrNull() ?: advertisedName.ifBlank { "CueAlert Band" }
                synchronized(pairableResults) {
                    pairableResults[address] = CueAlertScannedDevice(name, address, result.rssi, advertisedName)
                    // Ordered by name, then address, so the list does not jump as RSSI changes.
                    _pairableDevices.value = pairableResults.values
                        .sortedWith(ThenByAddressComparator(ScannedDeviceNameComparator()))
                }
            }

            override fun onScanFailed(errorCode: Int) {
                _pairingScanState.value = CueAlertDeviceScanState(lastError = "BLE scan failed ($errorCode).")
            }
        }
        val filters = listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(CueAlertBleUuids.service)).build())
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        try {
            pairingScanCallback = callback
            _pairingScanState.value = CueAlertDeviceScanState(isScanning = true)
            scanner.startScan(filters, settings, callback)
            pairingScanTimeout = scope.launch { stopPairableScanAfter(PAIRING_SCAN_TIMEOUT_MS, this@CueAlertBleManager) }
        } catch (se: SecurityException) {
            pairingScanCallback = null
            _pairingScanState.value = CueAlertDeviceScanState(lastError = "BLE permissions are missing.")
        }
    }

    /**
     * Stops a running pairing scan; the devices found so far stay listed unless clearResults.
     */
    fun stopPairableDeviceScan(clearResults: Boolean) {
        pairingScanTimeout?.cancel()
        pairingScanTimeout = null
        pairingScanCallback?.let { callback ->
            runCatching { adapter?.bluetoothLeScanner?.stopScan(callback) }
        }
        pairingScanCallback = null
        if (clearResults) {
            synchronized(pairableResults) {
                pairableResults.clear()
                _pairableDevices.value = emptyList()
            }
        }
        _pairingScanState.update { it.copy(isScanning = false) }
    }

    /**
     * Connects to the band at address. autoConnect lets Android keep the request pending until the
     * band is in range again, as the background reconnect wants; a direct request fails instead.
     */
    fun connect(address: String?, autoConnect: Boolean = true) {
        if (address.isNullOrBlank()) {
            postError("No band is bound.")
            return
        }
        val phase = _bandState.value.phase
        if (currentGatt != null && phase != BandConnectionPhase.ERROR && phase != BandConnectionPhase.DISCONNECTED) {
            return
        }
        val device = runCatching { adapter?.takeIf { it.isEnabled }?.getRemoteDevice(address) }.getOrNull()
        if (device == null) {
            postError("Enable Bluetooth to connect to the band.")
            return
        }
        closeGatt()
        userDisconnect = false
        _bandState.update {
            it.copy(
                phase = BandConnectionPhase.CONNECTING,
                isConnected = false,
                isScanning = false,
                deviceAddress = address,
                lastError = null,
            )
        }
        try {
            currentGatt = device.connectGatt(appContext, autoConnect, gattCallback, BluetoothDevice.TRANSPORT_LE)
        } catch (se: SecurityException) {
            postError("BLE permissions are missing.")
        }
    }

    fun disconnect() {
        userDisconnect = true
        val gatt = currentGatt
        if (gatt == null) {
            _bandState.update { it.copy(phase = BandConnectionPhase.DISCONNECTED, isConnected = false) }
            return
        }
        runCatching { gatt.disconnect() }
        // A link that never came up gets no disconnect callback, so it is closed here.
        if (!_bandState.value.isConnected) {
            onLinkClosed(null)
        }
    }

    fun close() {
        stopPairableDeviceScan(false)
        disconnect()
        closeGatt()
        scope.cancel()
    }

    fun sendLedState(state: CueAlertLedState) {
        scope.launch {
            if (write(CueAlertBleUuids.ledControl, CueAlertProtocol.encodeLedState(state))) {
                read(CueAlertBleUuids.ledControl)?.let(CueAlertProtocol::parseLedState)?.let { _ledState.value = it }
            }
        }
    }

    /**
     * Writes the settings; on success the band's own copy is read back and published, so what the
     * app shows is what the band keeps.
     */
    suspend fun sendProductSettings(settings: CueAlertProductSettings): Boolean {
        if (!write(CueAlertBleUuids.settings, CueAlertProtocol.encodeProductSettings(settings))) {
            return false
        }
        read(CueAlertBleUuids.settings)?.let(CueAlertProtocol::parseProductSettings)?.let { _productSettings.value = it }
        return true
    }

    suspend fun previewDeviceHaptic(slot: CueAlertHapticSlot, profile: CueAlertHapticProfile?): Boolean =
        write(CueAlertBleUuids.hapticPreview, CueAlertProtocol.buildHapticPreviewCommand(slot, profile, protocolVersion))

    /**
     * Reads the info characteristic up to attempts times, delayMillis apart, until it reports a
     * firmware version; null without a connection.
     */
    suspend fun refreshDeviceInfo(attempts: Int, delayMillis: Long): CueAlertDeviceInfo? {
        var info: CueAlertDeviceInfo? = null
        repeat(attempts.coerceAtLeast(1)) { attempt ->
            if (attempt > 0) delay(delayMillis)
            info = read(CueAlertBleUuids.info)?.let(CueAlertProtocol::parseDeviceInfo)?.also(::publishDeviceInfo)
            if (info?.firmwareVersion?.let { it != "--" } == true) return info
        }
        return info
    }

    suspend fun refreshOtaStatus(): CueAlertOtaStatus? =
        read(CueAlertBleUuids.otaControl)?.let(CueAlertProtocol::parseOtaStatus)?.also { _otaStatus.value = it }

    /**
     * Sends the image: begin (size and CRC32), the data in chunks that fit the MTU, finalize, and
     * apply once the band reports the image ready. Returns false as soon as a step fails.
     */
    suspend fun startFirmwareUpgrade(imageBytes: ByteArray, onProgress: (Float) -> Unit): Boolean {
        val crc = CRC32().apply { update(imageBytes) }.value
        if (!otaCommand(CueAlertProtocol.otaCommandBegin, imageBytes.size, crc)) return false
        if (refreshOtaStatus()?.state == CueAlertProtocol.otaStateError) return false
        val chunkSize = (_bandState.value.mtu - 3).coerceIn(20, 244)
        var offset = 0
        while (offset < imageBytes.size) {
            val end = minOf(imageBytes.size, offset + chunkSize)
            if (!write(CueAlertBleUuids.otaData, imageBytes.copyOfRange(offset, end))) return false
            offset = end
            onProgress(offset.toFloat() / imageBytes.size)
        }
        if (!otaCommand(CueAlertProtocol.otaCommandFinalize)) return false
        if (refreshOtaStatus()?.state != CueAlertProtocol.otaStateReadyToApply) return false
        return otaCommand(CueAlertProtocol.otaCommandApply)
    }

    /**
     * Completes an upgrade whose image the band already holds: finalizes it if needed and applies
     * it. True once the apply command is accepted or the band is already applying.
     */
    suspend fun finishPendingFirmwareUpgrade(): Boolean {
        val status = refreshOtaStatus() ?: return false
        return when (status.state) {
            CueAlertProtocol.otaStateApplying -> true
            CueAlertProtocol.otaStateReadyToApply -> otaCommand(CueAlertProtocol.otaCommandApply)
            CueAlertProtocol.otaStateWriting, CueAlertProtocol.otaStateFinalizing ->
                otaCommand(CueAlertProtocol.otaCommandFinalize) &&
                    refreshOtaStatus()?.state == CueAlertProtocol.otaStateReadyToApply &&
                    otaCommand(CueAlertProtocol.otaCommandApply)
            else -> false
        }
    }

    /**
     * Asks the band to stream its whole diagnostic log and collects the entries; null when the
     * state cannot be read or the stream does not complete in time.
     */
    suspend fun fetchDiagnosticLogDump(): DiagnosticLogDump? {
        val state = read(CueAlertBleUuids.diagState)?.let(CueAlertProtocol::parseDiagnosticLogState) ?: return null
        if (state.count <= 0) return DiagnosticLogDump(state, emptyList())
        val deferred = CompletableDeferred<List<CueAlertDiagLogEntry>>()
        synchronized(diagEntries) {
            diagEntries.clear()
            diagExpected = state.count
            pendingDiagEntries = deferred
        }
        val command = CueAlertProtocol.buildDiagnosticLogCommand(protocolVersion, CueAlertProtocol.diagCommandStartDump)
        if (!write(CueAlertBleUuids.diagControl, command)) return null
        val entries = withTimeoutOrNull(DIAG_DUMP_TIMEOUT_MS) { awaitDiagnosticLogEntries(deferred) }
        synchronized(diagEntries) { pendingDiagEntries = null }
        return entries?.let { DiagnosticLogDump(state, it) }
    }

    suspend fun clearDiagnosticLog(): Boolean =
        write(
            CueAlertBleUuids.diagControl,
            CueAlertProtocol.buildDiagnosticLogCommand(protocolVersion, CueAlertProtocol.diagCommandClear),
        )

    /**
     * Runs after service discovery: reads the info, authorizes, subscribes to every notifying
     * characteristic and reads the current state before the band counts as connected.
     */
    internal suspend fun configureConnection(gatt: BluetoothGatt, service: BluetoothGattService) {
        characteristics = service.characteristics.associateBy { it.uuid }
        _bandState.update { it.copy(phase = BandConnectionPhase.SUBSCRIBING) }
        val info = refreshDeviceInfo(attempts = 1, delayMillis = 0L) ?: error("Band info could not be read.")
        authorize(info)
        for (uuid in NOTIFYING) {
            val characteristic = characteristics[uuid] ?: continue
            if (!enableNotifications(gatt, characteristic)) error("Failed to subscribe to $uuid.")
        }
        read(CueAlertBleUuids.ledControl)?.let(CueAlertProtocol::parseLedState)?.let { _ledState.value = it }
        read(CueAlertBleUuids.settings)?.let(CueAlertProtocol::parseProductSettings)?.let { _productSettings.value = it }
        read(CueAlertBleUuids.telemetry)?.let(CueAlertProtocol::parseTelemetry)?.let(::publishTelemetry)
        refreshOtaStatus()
        _bandState.update { it.copy(phase = BandConnectionPhase.CONNECTED, isConnected = true, lastError = null) }
        runCatching { gatt.readRemoteRssi() }
        rssiJob = scope.launch { pollRemoteRssi(gatt) }
    }

    /**
     * Reports a failure as the ERROR phase and drops the link, so a half-set-up band never counts
     * as connected.
     */
    internal fun postError(message: String) {
        _bandState.update { it.copy(phase = BandConnectionPhase.ERROR, isConnected = false, lastError = message) }
        _authState.value = CueAlertAuthState()
        currentGatt?.let { gatt -> runCatching { gatt.disconnect() } }
        closeGatt()
    }

    private suspend fun authorize(info: CueAlertDeviceInfo) {
        val credential = boundSecureDevice
        if (credential == null) {
            if (!write(CueAlertBleUuids.auth, CueAlertProtocol.encodeAuthRequest(protocolVersion, info.deviceNumber))) {
                error("Band authorization could not be sent.")
            }
            val state = read(CueAlertBleUuids.auth)?.let(CueAlertProtocol::parseAuthState)
            _authState.value = state ?: CueAlertAuthState()
            if (state?.authorized != true) error("The band refused the device number.")
            return
        }
        val challenge = ByteArray(32).also(random::nextBytes)
        if (!write(CueAlertBleUuids.auth, CueAlertProtocol.encodeSecureAuthRequest(protocolVersion, challenge))) {
            error("Secure authorization could not be sent.")
        }
        val state = read(CueAlertBleUuids.auth)?.let(CueAlertProtocol::parseAuthState)
        val verified = state != null &&
            state.lastChallenge.contentEquals(challenge) &&
            state.deviceUuid.equals(credential.deviceUuid, ignoreCase = true) &&
            state.publicKeySha256.equals(credential.publicKeySha256, ignoreCase = true) &&
            signatureMatches(credential, challenge, state.signature)
        _authState.value = (state ?: CueAlertAuthState()).copy(authorized = state?.authorized == true && verified)
        if (!_authState.value.authorized) error("The band failed the secure pairing check.")
    }

    private fun signatureMatches(credential: CueAlertSecureDeviceCredential, challenge: ByteArray, signature: ByteArray): Boolean =
        runCatching {
            val keyBytes = Base64.getUrlDecoder().decode(credential.publicKeyDerBase64Url.trimEnd('='))
            val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(keyBytes))
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(key)
                update(challenge)
                verify(signature)
            }
        }.getOrDefault(false)

    private suspend fun otaCommand(command: Int, totalSize: Int = 0, crc32: Long = 0L): Boolean =
        write(CueAlertBleUuids.otaControl, CueAlertProtocol.buildOtaCommand(protocolVersion, command, totalSize, crc32))

    private suspend fun read(uuid: UUID): ByteArray? = gattLock.withLock {
        val gatt = currentGatt ?: return null
        val characteristic = characteristics[uuid] ?: return null
        val deferred = CompletableDeferred<Pair<Int, ByteArray>>()
        pendingRead = deferred
        val started = runCatching { gatt.readCharacteristic(characteristic) }.getOrDefault(false)
        val result = if (started) withTimeoutOrNull(GATT_TIMEOUT_MS) { awaitCharacteristicRead(deferred) } else null
        pendingRead = null
        result?.takeIf { it.first == BluetoothGatt.GATT_SUCCESS }?.second
    }

    @Suppress("DEPRECATION")
    private suspend fun write(uuid: UUID, value: ByteArray): Boolean = gattLock.withLock {
        val gatt = currentGatt ?: return false
        val characteristic = characteristics[uuid] ?: return false
        val deferred = CompletableDeferred<Int>()
        pendingWrite = deferred
        characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        characteristic.value = value
        val started = runCatching { gatt.writeCharacteristic(characteristic) }.getOrDefault(false)
        val status = if (started) withTimeoutOrNull(GATT_TIMEOUT_MS) { awaitWriteStatus(deferred) } else null
        pendingWrite = null
        status == BluetoothGatt.GATT_SUCCESS
    }

    @Suppress("DEPRECATION")
    private suspend fun enableNotifications(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic): Boolean =
        gattLock.withLock {
            if (!gatt.setCharacteristicNotification(characteristic, true)) return false
            val descriptor = characteristic.getDescriptor(CueAlertBleUuids.cccd) ?: return false
            val deferred = CompletableDeferred<Int>()
            pendingDescriptor = deferred
            descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            val started = runCatching { gatt.writeDescriptor(descriptor) }.getOrDefault(false)
            val status = if (started) withTimeoutOrNull(GATT_TIMEOUT_MS) { awaitEnableNotificationsStatus(deferred) } else null
            pendingDescriptor = null
            status == BluetoothGatt.GATT_SUCCESS
        }

    private fun publishDeviceInfo(info: CueAlertDeviceInfo) {
        _deviceInfo.value = info
        _bandState.update {
            it.copy(
                deviceName = info.name,
                firmwareVersion = info.firmwareVersion,
                hardwareModel = info.hardwareModel,
                protocolVersion = info.protocolVersion,
            )
        }
    }

    private fun publishTelemetry(telemetry: CueAlertTelemetry) {
        _telemetry.value = telemetry
        _bandState.update { it.copy(batteryLevel = telemetry.batteryPercent) }
    }

    private fun handleNotification(uuid: UUID, value: ByteArray) {
        when (uuid) {
            CueAlertBleUuids.telemetry -> CueAlertProtocol.parseTelemetry(value)?.let(::publishTelemetry)
            CueAlertBleUuids.stroke -> CueAlertProtocol.parseStroke(value)?.let { _strokeEvents.tryEmit(it) }
            CueAlertBleUuids.strokeProfile -> CueAlertProtocol.parseStrokeProfile(value)?.let { _strokeProfileEvents.tryEmit(it) }
            CueAlertBleUuids.ledControl -> CueAlertProtocol.parseLedState(value)?.let { _ledState.value = it }
            CueAlertBleUuids.settings -> CueAlertProtocol.parseProductSettings(value)?.let { _productSettings.value = it }
            CueAlertBleUuids.otaControl -> CueAlertProtocol.parseOtaStatus(value)?.let { _otaStatus.value = it }
            CueAlertBleUuids.diagStream -> CueAlertProtocol.parseDiagnosticLogPacket(value)?.let { packet ->
                synchronized(diagEntries) {
                    diagEntries += packet.entries
                    if (diagEntries.size >= diagExpected) pendingDiagEntries?.complete(diagEntries.toList())
                }
            }
        }
    }

    private fun onLinkClosed(status: Int?) {
        val lost = status != null && !userDisconnect && _bandState.value.phase != BandConnectionPhase.ERROR
        closeGatt()
        _authState.value = CueAlertAuthState()
        _bandState.update {
            when {
                it.phase == BandConnectionPhase.ERROR -> it.copy(isConnected = false, signalStrength = null)
                lost && status != BluetoothGatt.GATT_SUCCESS -> it.copy(
                    phase = BandConnectionPhase.ERROR,
                    isConnected = false,
                    signalStrength = null,
                    lastError = "BLE connection lost (status $status).",
                )
                else -> it.copy(phase = BandConnectionPhase.DISCONNECTED, isConnected = false, signalStrength = null)
            }
        }
    }

    private fun closeGatt() {
        setupJob?.cancel()
        rssiJob?.cancel()
        setupJob = null
        rssiJob = null
        pendingRead?.cancel()
        pendingWrite?.cancel()
        pendingDescriptor?.cancel()
        characteristics = emptyMap()
        currentGatt?.let { gatt -> runCatching { gatt.close() } }
        currentGatt = null
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                // The callback may come before connectGatt has returned the handle.
                currentGatt = gatt
                _bandState.update { it.copy(phase = BandConnectionPhase.DISCOVERING, lastError = null) }
                // When the MTU request starts, discovery runs from onMtuChanged.
                if (!gatt.requestMtu(REQUESTED_MTU)) {
                    gatt.discoverServices()
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                onLinkClosed(status)
            }
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS && mtu > 0) {
                _bandState.update { it.copy(mtu = mtu) }
            }
            if (!gatt.discoverServices()) {
                postError("Failed to start BLE service discovery.")
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            val service = gatt.getService(CueAlertBleUuids.service)
            if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                postError("CueAlert service was not found on the band.")
                return
            }
            setupJob = scope.launch { setUpConnection(this@CueAlertBleManager, gatt, service) }
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
            pendingRead?.complete(status to value)
        }

        @Deprecated("Deprecated in Java")
        @Suppress("DEPRECATION")
        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            onCharacteristicRead(gatt, characteristic, characteristic.value ?: ByteArray(0), status)
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            pendingWrite?.complete(status)
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            pendingDescriptor?.complete(status)
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            handleNotification(characteristic.uuid, value)
        }

        @Deprecated("Deprecated in Java")
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            onCharacteristicChanged(gatt, characteristic, characteristic.value ?: ByteArray(0))
        }

        override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                _bandState.update { it.copy(signalStrength = rssi) }
            }
        }
    }

    private companion object {
        const val REQUESTED_MTU = 185
        const val GATT_TIMEOUT_MS = 5_000L
        const val DIAG_DUMP_TIMEOUT_MS = 15_000L
        const val PAIRING_SCAN_TIMEOUT_MS = 8_000L

        /** Characteristics whose notifications the app takes while connected. */
        val NOTIFYING = listOf(
            CueAlertBleUuids.telemetry,
            CueAlertBleUuids.stroke,
            CueAlertBleUuids.strokeProfile,
            CueAlertBleUuids.ledControl,
            CueAlertBleUuids.settings,
            CueAlertBleUuids.otaControl,
            CueAlertBleUuids.diagStream,
        )
    }
}

/*
 * Converts between the byte arrays exchanged with the band over Bluetooth and the app's data
 * classes. The parse functions decode incoming packets, and the encode and build functions produce
 * outgoing commands of fixed size. Every parser wraps the array in a little-endian ByteBuffer and
 * reads fields strictly in wire order, so moving one read shifts every field after it. Every
 * parser except parseDeviceInfo returns null when the array is shorter than its layout. Unsigned
 * wire fields are widened with masks and scaled integers are divided into floats. The top-level
 * helpers at the end supply the defaults, the threshold sanitizing and the OTA power check that
 * the settings codec and its callers share.
 */
package com.weldalia.monitor.bluetooth

import com.weldalia.monitor.data.BiasClass
import com.weldalia.monitor.data.BiasDirection
import com.weldalia.monitor.data.StrokeProfile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Holds no state, so any thread can call it. The private sizes are byte counts of wire layouts.
 * The public constants are the version, command, mode and state codes written into or read from
 * those layouts.
 */
object CueAlertProtocol {
    /**
     * Equals exactly what parseTelemetry consumes: 14 header bytes, then 17 16-bit fields, one
     * direction byte and four more 16-bit fields (14 + 34 + 1 + 8 = 57).
     */
    private const val telemetryPacketSize = 57
    /**
     * Sum of parseStroke's reads: two single bytes, seven 16-bit fields and two 32-bit counters (2
     * + 14 + 8 = 24).
     */
    private const val strokePacketSize = 24
    /**
     * Upper bound on samples per chunked profile packet. Each sample takes 8 bytes (four 16-bit
     * curve values), so a full chunk is 17 + 13 * 8 = 121 bytes.
     */
    private const val strokeProfileChunkSamples = 13
    /**
     * Bit in the chunked profile flags byte. Chunks without it are dropped by parseStrokeProfile.
     */
    private const val strokeProfileFlagFullResolution = 0x01
    /**
     * Five single bytes (version, flags, chunk index, chunk count, sample count), then a 16-bit
     * total, a 16-bit duration and two 32-bit counters: 5 + 4 + 8 = 17.
     */
    private const val chunkedStrokeProfilePacketHeaderSize = 17
    private const val diagPacketHeaderSize = 6
    private const val otaStatusPacketSize = 20
    private const val collectorStateSize = 8
    private const val diagStateSize = 16
    /**
     * Base raw-stream header: version, sample count, 16-bit sequence and 32-bit start index. The
     * 12-byte form adds a 32-bit device time and is read only when the packet version is 7 or
     * higher.
     */
    private const val rawPacketHeaderSize = 8
    private const val rawPacketHeaderSizeV5 = 12
    /**
     * Signed 16-bit words per raw sample, so each sample occupies 12 bytes of payload.
     */
    private const val rawSampleWordCount = 6
    /**
     * Per diagnostic entry: one 32-bit index, thirteen 16-bit fields, three status bytes and one
     * padding byte (4 + 26 + 3 + 1 = 34).
     */
    private const val diagEntrySize = 34
    private const val collectorStateSizeV5 = 12
    /**
     * parseRawStreamPacket accepts only this version and bleProtocolVersion. Every other version
     * byte is rejected.
     */
    private const val rawProtocolVersion = 2
    /**
     * Sent by default in haptic previews and always in collector commands. Packets at or above
     * this version take the chunked profile and extended timestamp layouts.
     */
    const val bleProtocolVersion = 7
    private const val ledPacketSize = 5
    const val authMethodEcdsaP256 = 2
    private const val authPacketSize = 10
    private const val secureAuthChallengeSize = 32
    /**
     * Signature field width inside the secure auth packet. The length byte is clamped to it before
     * the signature is trimmed.
     */
    private const val secureAuthSignatureMaxSize = 72
    /**
     * Six header bytes, a 16-byte UUID, a 32-byte key hash, a 32-byte challenge and the 72-byte
     * signature field: 6 + 16 + 32 + 32 + 72 = 158.
     */
    private const val secureAuthPacketSize = 158
    private const val secureAuthRequestPacketSize = 36
    private const val hapticPreviewPacketSize = 11
    private const val otaCommandPacketSize = 12
    private const val collectorCommandSize = 4
    private const val diagCommandSize = 4
    /**
     * Legacy profile layout: 12 header bytes plus four fixed curves of 20 16-bit values (12 + 160
     * = 172), whatever the sample count says.
     */
    private const val legacyStrokeProfilePacketSize = 172
    /**
     * Minimum settings packet parseProductSettings accepts. The optional bias block and model
     * thresholds may follow it.
     */
    private const val settingsPacketBaseSize = 90
    /**
     * Full encoded settings size: the 90 base bytes plus the 20-byte bias block and two 16-bit
     * model thresholds (90 + 20 + 4).
     */
    private const val settingsPacketSize = 114
    private const val hapticProfileSize = 8
    private const val ledProfileSize = 8
    private const val biasConfigSize = 20
    private const val modelThresholdSize = 4

    const val secureAuthCommandChallenge = 0x01

    const val hapticPreviewModeSlot = 0x01
    const val hapticPreviewModeCustom = 0x02

    const val otaCommandBegin = 0x01
    const val otaCommandFinalize = 0x02
    const val otaCommandApply = 0x03
    const val otaCommandAbort = 0x04

    /**
     * Values of CueAlertOtaStatus.state as sent by the device. The parser passes the byte through
     * unchanged, so values outside this set reach callers as-is.
     */
    const val otaStateIdle = 0x00
    const val otaStateWriting = 0x01
    const val otaStateReadyToApply = 0x02
    const val otaStateApplying = 0x03
    const val otaStateError = 0x04
    const val otaStateFinalizing = 0x05

    const val diagCommandClear = 0x01
    const val diagCommandStartDump = 0x02

    /**
     * Parses a UTF-8 text record of key=value pairs separated by ';'. Missing keys fall back to
     * display placeholders, non-numeric numbers to 0 or -1, and flags are true only for the exact
     * value "1". A blank record yields a default info object instead of null.
     */
    fun parseDeviceInfo(raw: ByteArray): CueAlertDeviceInfo {
        val text = raw.toString(Charsets.UTF_8).trim(*charArrayOf())
        if (text.isBlank()) {
            return CueAlertDeviceInfo()
        }
        // Example: "name=Band;fw=1.2;ota=1" gives name "Band", firmware "1.2", otaSupported true,
        // protocolVersion 0 because proto is absent, and otaImageState -1 because otas is absent.
        val parts = text.split(';')
        val map = mutableMapOf<String, String>()
        for (part in parts) {
            // limit = 2 keeps any further '=' inside the value. Pieces without '=' are skipped. A
            // repeated key keeps its last value.
            val kv = part.split('=', limit = 2)
            if (kv.size == 2) map[kv[0].trim()] = kv[1].trim()
        }
        return CueAlertDeviceInfo(
            name = map["name"].orEmpty().ifBlank { "CueAlert Band" },
            firmwareVersion = map["fw"].orEmpty().ifBlank { "--" },
            hardwareModel = map["hw"].orEmpty().ifBlank { "--" },
            protocolVersion = map["proto"]?.toIntOrNull() ?: 0,
            idfVersion = map["idf"].orEmpty().ifBlank { "--" },
            deviceNumber = map["dev"].orEmpty(),
            deviceUuid = map["uuid"].orEmpty().lowercase(),
            publicKeySha256 = map["pksha"].orEmpty().lowercase(),
            authMode = map["auth"].orEmpty().ifBlank { "--" },
            otaSupported = map["ota"] == "1",
            runningPartition = map["run"].orEmpty(),
            bootPartition = map["boot"].orEmpty(),
            otaImageState = map["otas"]?.toIntOrNull() ?: -1,
            otaImageStateValid = map["otav"] == "1",
            bootMatchesRunning = map["bootok"] == "1",
            rawInfo = text,
        )
    }

    /**
     * Reads the 57-byte telemetry layout in order. Accelerations arrive in thousandths of g, gyro
     * and temperature in tenths, and the world and attitude values in hundredths. For example, a
     * signed raw -1500 in the first accel field becomes -1.5 g. Extra trailing bytes are ignored.
     */
    fun parseTelemetry(raw: ByteArray): CueAlertTelemetry? {
        if (raw.size < telemetryPacketSize) {
            return null
        }
        val buffer = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN)
        return CueAlertTelemetry(
            protocolVersion = buffer.get().toInt() and 0xFF,
            flags = buffer.get().toInt() and 0xFF,
            batteryMv = buffer.short.toInt() and 0xFFFF,
            vbusMv = buffer.short.toInt() and 0xFFFF,
            batteryPercent = buffer.get().toInt() and 0xFF,
            sampleRateHz = buffer.get().toInt() and 0xFF,
            sampleIndex = buffer.int.toLong() and 0xFFFF_FFFFL,
            imuErrors = buffer.short.toInt() and 0xFFFF,
            accelXG = buffer.short.toFloat() / 1000f,
            accelYG = buffer.short.toFloat() / 1000f,
            accelZG = buffer.short.toFloat() / 1000f,
            gyroXDps = buffer.short.toFloat() / 10f,
            gyroYDps = buffer.short.toFloat() / 10f,
            gyroZDps = buffer.short.toFloat() / 10f,
            temperatureC = buffer.short.toFloat() / 10f,
            worldAx = buffer.short.toFloat() / 100f,
            worldAy = buffer.short.toFloat() / 100f,
            worldAz = buffer.short.toFloat() / 100f,
            worldAxy = (buffer.short.toInt() and 0xFFFF) / 100f,
            accelTrust = (buffer.short.toInt() and 0xFFFF) / 1000f,
            lateralScore = buffer.short.toFloat() / 1000f,
            peakAxy = (buffer.short.toInt() and 0xFFFF) / 100f,
            rollDeg = buffer.short.toFloat() / 100f,
            pitchDeg = buffer.short.toFloat() / 100f,
            yawDeg = buffer.short.toFloat() / 100f,
            lastDirection = strokeLabelToDirection(buffer.get().toInt() and 0xFF),
            lastScore = buffer.short.toFloat() / 1000f,
            lastPeakAcceleration = (buffer.short.toInt() and 0xFFFF) / 100f,
            lastDurationMs = buffer.short.toInt() and 0xFFFF,
            sequence = buffer.short.toInt() and 0xFFFF,
            receivedAtMillis = System.currentTimeMillis(),
        )
    }

    /**
     * Decodes one stroke event. Score and bias axes are signed thousandths, straightness unsigned
     * tenths, and speed and acceleration unsigned hundredths. For example, a raw score of 850
     * gives 0.85 and a straightness of 925 gives 92.5.
     */
    fun parseStroke(raw: ByteArray): CueAlertStrokeEvent? {
        if (raw.size < strokePacketSize) {
            return null
        }
        val buffer = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN)
        val protocolVersion = buffer.get().toInt() and 0xFF
        val direction = strokeLabelToDirection(buffer.get().toInt() and 0xFF)
        val score = buffer.short.toFloat() / 1000f
        val straightness = (buffer.short.toInt() and 0xFFFF) / 10f
        val biasX = buffer.short.toFloat() / 1000f
        val biasY = buffer.short.toFloat() / 1000f
        // The class is derived from the direction byte alone, not from the bias values read around
        // it, so only SLIGHT_LEFT, SLIGHT_RIGHT or STRAIGHT can come out of this parser.
        val biasClass = coarseBiasClassFromDirection(direction)
        val speed = (buffer.short.toInt() and 0xFFFF) / 100f
        val acceleration = (buffer.short.toInt() and 0xFFFF) / 100f
        val durationMs = buffer.short.toInt() and 0xFFFF
        val sampleIndex = buffer.int.toLong() and 0xFFFF_FFFFL
        val eventSequence = buffer.int.toLong() and 0xFFFF_FFFFL
        return CueAlertStrokeEvent(
            protocolVersion = protocolVersion,
            direction = direction,
            score = score,
            straightness = straightness,
            biasX = biasX,
            biasY = biasY,
            biasClass = biasClass,
            speed = speed,
            acceleration = acceleration,
            durationMs = durationMs,
            sampleIndex = sampleIndex,
            eventSequence = eventSequence,
        )
    }

    /**
     * Decodes either layout of a stroke profile, chosen by the first byte. Version 7 and above is
     * a chunk of up to 13 samples whose four curves follow one after another. Lower versions use a
     * fixed 172-byte packet with 20 slots per curve. Either way the result carries four
     * equal-length curves in the order bias, hand rotation, speed, acceleration.
     */
    fun parseStrokeProfile(raw: ByteArray): CueAlertStrokeProfileEvent? {
        if (raw.isEmpty()) {
            return null
        }

        val buffer = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN)
        val packetVersion = buffer.get().toInt() and 0xFF
        if (packetVersion >= 7) {
            // Checking the full 17-byte header first makes every header read below safe before the
            // sample count is known.
            if (raw.size < chunkedStrokeProfilePacketHeaderSize) {
                return null
            }
            val flags = buffer.get().toInt() and 0xFF
            val chunkIndex = buffer.get().toInt() and 0xFF
            // A chunk count of 0 is raised to 1, so callers can always treat the chunk as one of
            // at least one.
            val chunkCount = (buffer.get().toInt() and 0xFF).coerceAtLeast(1)
            // The count is clamped before the length check. A declared count of 20 is treated as
            // 13, and the packet then needs 17 + 13 * 8 = 121 bytes.
            val sampleCount = (buffer.get().toInt() and 0xFF).coerceIn(0, strokeProfileChunkSamples)
            if (raw.size < chunkedStrokeProfilePacketHeaderSize + sampleCount * 8) {
                return null
            }
            val totalSampleCount = buffer.short.toInt() and 0xFFFF
            val durationMs = buffer.short.toInt() and 0xFFFF
            val sampleIndex = buffer.int.toLong() and 0xFFFF_FFFFL
            val eventSequence = buffer.int.toLong() and 0xFFFF_FFFFL
            // The flag is tested only after the whole header is read. A chunk without the
            // full-resolution bit returns null even when it is long enough.
            if ((flags and strokeProfileFlagFullResolution) == 0) {
                return null
            }
            // Each curve is a contiguous run of sampleCount values, so the four initialisers must
            // stay in this order. Bias and rotation are signed hundredths of a degree; speed and
            // acceleration are unsigned hundredths.
            val biasCurveDeg = MutableList(sampleCount) { buffer.short / 100f }
            val handRotationCurveDeg = MutableList(sampleCount) { buffer.short / 100f }
            val speedCurveMps = MutableList(sampleCount) { (buffer.short.toInt() and 0xFFFF) / 100f }
            val accelerationCurveMps2 = MutableList(sampleCount) { (buffer.short.toInt() and 0xFFFF) / 100f }
            return CueAlertStrokeProfileEvent(
                protocolVersion = packetVersion,
                durationMs = durationMs,
                sampleIndex = sampleIndex,
                eventSequence = eventSequence,
                chunkIndex = chunkIndex,
                chunkCount = chunkCount,
                totalSampleCount = totalSampleCount,
                profile = StrokeProfile(
                    biasCurveDeg = biasCurveDeg,
                    handRotationCurveDeg = handRotationCurveDeg,
                    speedCurveMps = speedCurveMps,
                    accelerationCurveMps2 = accelerationCurveMps2,
                ),
            )
        }

        // Legacy packets are checked against the full fixed size, because all 80 curve slots are
        // read whatever the sample count.
        if (raw.size < legacyStrokeProfilePacketSize) {
            return null
        }

        // Legacy count is clamped to the 20 slots of each curve.
        val sampleCount = (buffer.get().toInt() and 0xFF).coerceIn(0, 20)
        val durationMs = buffer.short.toInt() and 0xFFFF
        val sampleIndex = buffer.int.toLong() and 0xFFFF_FFFFL
        val eventSequence = buffer.int.toLong() and 0xFFFF_FFFFL
        val biasCurveDeg = MutableList(sampleCount) { 0f }
        val handRotationCurveDeg = MutableList(sampleCount) { 0f }
        val speedCurveMps = MutableList(sampleCount) { 0f }
        val accelerationCurveMps2 = MutableList(sampleCount) { 0f }

        // Every one of the 20 slots is read so the buffer reaches the next curve. Only the first
        // sampleCount values are kept. With a count of 5, slots 5 to 19 are consumed and
        // discarded.
        for (index in 0 until 20) {
            val value = buffer.short / 100f
            if (index < sampleCount) {
                biasCurveDeg[index] = value
            }
        }
        for (index in 0 until 20) {
            val value = buffer.short / 100f
            if (index < sampleCount) {
                handRotationCurveDeg[index] = value
            }
        }
        for (index in 0 until 20) {
            val value = (buffer.short.toInt() and 0xFFFF) / 100f
            if (index < sampleCount) {
                speedCurveMps[index] = value
            }
        }
        for (index in 0 until 20) {
            val value = (buffer.short.toInt() and 0xFFFF) / 100f
            if (index < sampleCount) {
                accelerationCurveMps2[index] = value
            }
        }

        // Chunk index and count are not passed for legacy packets, so they take the data class
        // defaults, and the total equals this packet's own sample count.
        return CueAlertStrokeProfileEvent(
            protocolVersion = packetVersion,
            durationMs = durationMs,
            sampleIndex = sampleIndex,
            eventSequence = eventSequence,
            totalSampleCount = sampleCount,
            profile = StrokeProfile(
                biasCurveDeg = biasCurveDeg,
                handRotationCurveDeg = handRotationCurveDeg,
                speedCurveMps = speedCurveMps,
                accelerationCurveMps2 = accelerationCurveMps2,
            ),
        )
    }

    /**
     * Reads the 5-byte LED state. Manual mode counts as on only when its byte is exactly 1; any
     * other value reads as off.
     */
    fun parseLedState(raw: ByteArray): CueAlertLedState? {
        if (raw.size < ledPacketSize) {
            return null
        }

        val buffer = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN)
        return CueAlertLedState(
            protocolVersion = buffer.get().toInt() and 0xFF,
            manualEnabled = (buffer.get().toInt() and 0xFF) == 1,
            red = buffer.get().toInt() and 0xFF,
            green = buffer.get().toInt() and 0xFF,
            blue = buffer.get().toInt() and 0xFF,
        )
    }

    /**
     * Mirrors parseLedState. Colour channels are clamped to 0..255. The version is not clamped, so
     * toByte keeps only its low 8 bits.
     */
    fun encodeLedState(state: CueAlertLedState): ByteArray {
        return ByteBuffer.allocate(ledPacketSize)
            .order(ByteOrder.LITTLE_ENDIAN)
            .put(state.protocolVersion.toByte())
            .put(if (state.manualEnabled) 1.toByte() else 0.toByte())
            .put(state.red.coerceIn(0, 255).toByte())
            .put(state.green.coerceIn(0, 255).toByte())
            .put(state.blue.coerceIn(0, 255).toByte())
            .array()
    }

    /**
     * Builds the 11-byte preview command. With no profile, the packet is marked as slot mode and
     * carries zeros in the profile fields. With a profile, it is marked custom and the profile is
     * clamped first.
     */
    fun buildHapticPreviewCommand(
        slot: CueAlertHapticSlot,
        profile: CueAlertHapticProfile? = null,
        protocolVersion: Int = bleProtocolVersion,
    ): ByteArray {
        val previewMode = if (profile == null) hapticPreviewModeSlot else hapticPreviewModeCustom
        // A profile with zero or negative pulses is sent as all zeros. Otherwise pulses go to
        // 0..6, amplitude to 32..255, on time to 20..1200 ms and off time to 0..1200 ms. For
        // example, 9 pulses at amplitude 10 and on time 5 become 6, 32 and 20.
        val safeProfile = profile?.let {
            if (it.pulseCount <= 0) {
                CueAlertHapticProfile(pulseCount = 0, amplitude = 0, onMs = 0, offMs = 0, startLevelPercent = 0, endLevelPercent = 0)
            } else {
                val start = it.startLevelPercent.coerceIn(0, 100)
                val end = it.endLevelPercent.coerceIn(0, 100)
                // Start and end levels that are both 0 are read as "no ramp" and sent as 100 and
                // 100, the same rule parseHapticProfile applies when reading settings.
                val normalizedStart = if (start == 0 && end == 0) 100 else start
                val normalizedEnd = if (start == 0 && end == 0) 100 else end
                CueAlertHapticProfile(
                    pulseCount = it.pulseCount.coerceIn(0, 6),
                    amplitude = it.amplitude.coerceIn(32, 255),
                    onMs = it.onMs.coerceIn(20, 1200),
                    offMs = it.offMs.coerceIn(0, 1200),
                    startLevelPercent = normalizedStart,
                    endLevelPercent = normalizedEnd,
                )
            }
        } ?: CueAlertHapticProfile(pulseCount = 0, amplitude = 0, onMs = 0, offMs = 0, startLevelPercent = 0, endLevelPercent = 0)

        // Wire order: version, mode, slot code, pulses, amplitude, on time and off time as
        // little-endian 16-bit values, then start and end levels.
        return ByteBuffer.allocate(hapticPreviewPacketSize)
            .order(ByteOrder.LITTLE_ENDIAN)
            .put(protocolVersion.coerceIn(0, 255).toByte())
            .put(previewMode.toByte())
            .put(slot.wireValue.toByte())
            .put(safeProfile.pulseCount.coerceIn(0, 6).toByte())
            .put(safeProfile.amplitude.coerceIn(0, 255).toByte())
            .putShort(safeProfile.onMs.coerceIn(0, 65535).toShort())
            .putShort(safeProfile.offMs.coerceIn(0, 65535).toShort())
            .put(safeProfile.startLevelPercent.coerceIn(0, 100).toByte())
            .put(safeProfile.endLevelPercent.coerceIn(0, 100).toByte())
            .array()
    }

    /**
     * Picks the layout by length. A packet of at least 158 bytes is read as the secure layout. One
     * of 10 to 157 bytes falls back to the short layout with a 6-byte device number. Anything
     * shorter gives null.
     */
    fun parseAuthState(raw: ByteArray): CueAlertAuthState? {
        if (raw.size >= secureAuthPacketSize) {
            val buffer = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN)
            val version = buffer.get().toInt() and 0xFF
            val flags = buffer.get().toInt() and 0xFF
            val sessionSeconds = buffer.short.toInt() and 0xFFFF
            val authMethod = buffer.get().toInt() and 0xFF
            // The declared length is clamped to 72, and the full 72-byte field is still read
            // below, so the buffer position stays fixed while the signature is trimmed to the
            // declared length.
            val signatureLength = (buffer.get().toInt() and 0xFF).coerceIn(0, secureAuthSignatureMaxSize)
            val deviceUuid = ByteArray(16)
            val publicKeySha256 = ByteArray(32)
            val lastChallenge = ByteArray(secureAuthChallengeSize)
            val signature = ByteArray(secureAuthSignatureMaxSize)
            buffer.get(deviceUuid)
            buffer.get(publicKeySha256)
            buffer.get(lastChallenge)
            buffer.get(signature)
            return CueAlertAuthState(
                protocolVersion = version,
                authorized = (flags and 0x01) != 0,
                sessionSeconds = sessionSeconds,
                authMethod = authMethod,
                deviceUuid = deviceUuid.joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xFF) },
                publicKeySha256 = publicKeySha256.joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xFF) },
                lastChallenge = lastChallenge,
                signature = signature.copyOf(signatureLength),
            )
        }

        if (raw.size < authPacketSize) {
            return null
        }

        val buffer = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN)
        val packetVersion = buffer.get().toInt() and 0xFF
        // In the short layout any non-zero byte counts as authorized, unlike the bit test in the
        // secure layout.
        val authorized = (buffer.get().toInt() and 0xFF) != 0
        val sessionSeconds = buffer.short.toInt() and 0xFFFF
        val deviceNumberBytes = ByteArray(6)
        buffer.get(deviceNumberBytes)
        return CueAlertAuthState(
            protocolVersion = packetVersion,
            authorized = authorized,
            sessionSeconds = sessionSeconds,
            deviceNumber = deviceNumberBytes.toString(Charsets.UTF_8).trim(*charArrayOf()),
            authMethod = 0,
        )
    }

    /**
     * Writes version, a zero byte, a zero 16-bit field and then the device number.
     * normalizeDeviceNumber guarantees exactly six ASCII digits, which fill the remaining 6 bytes
     * of the 10-byte buffer exactly.
     */
    fun encodeAuthRequest(protocolVersion: Int, deviceNumber: String): ByteArray {
        val normalized = normalizeDeviceNumber(deviceNumber)
        return ByteBuffer.allocate(authPacketSize)
            .order(ByteOrder.LITTLE_ENDIAN)
            .put(protocolVersion.toByte())
            .put(0x00)
            .putShort(0)
            .put(normalized.toByteArray(Charsets.UTF_8))
            .array()
    }

    /**
     * The challenge is forced to 32 bytes. Longer input is truncated and shorter input is padded
     * with zeros; for example, 20 bytes gain 12 zero bytes. The header records 32 as the length
     * whatever size was passed in.
     */
    fun encodeSecureAuthRequest(protocolVersion: Int, challenge: ByteArray): ByteArray {
        val normalizedChallenge =
            if (challenge.size == secureAuthChallengeSize) {
                challenge
            } else if (challenge.size > secureAuthChallengeSize) {
                challenge.copyOf(secureAuthChallengeSize)
            } else {
                challenge + ByteArray(secureAuthChallengeSize - challenge.size)
            }
        return ByteBuffer.allocate(secureAuthRequestPacketSize)
            .order(ByteOrder.LITTLE_ENDIAN)
            .put(protocolVersion.toByte())
            .put(secureAuthCommandChallenge.toByte())
            .put(0.toByte())
            .put(secureAuthChallengeSize.toByte())
            .put(normalizedChallenge)
            .array()
    }

    /**
     * Reads the settings layout in the same order encodeProductSettings writes it. The 10-byte
     * header holds version, mode, two skipped bytes and the device number. Then come one haptic
     * profile per slot and one LED profile per role, each in enum declaration order, so reordering
     * either enum changes which profile maps to which slot or role. The bias block and model
     * thresholds are optional and default when the packet ends before them.
     */
    fun parseProductSettings(raw: ByteArray): CueAlertProductSettings? {
        if (raw.size < settingsPacketBaseSize) {
            return null
        }

        val buffer = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN)
        val packetVersion = buffer.get().toInt() and 0xFF
        val operatingMode = CueAlertOperatingMode.fromWire(buffer.get().toInt() and 0xFF)
        buffer.get()
        buffer.get()
        val deviceNumberBytes = ByteArray(6)
        buffer.get(deviceNumberBytes)
        // trim is given an empty character set here.
        val deviceNumber = deviceNumberBytes.toString(Charsets.UTF_8).trim(*charArrayOf())

        val hapticProfiles =
            CueAlertHapticSlot.entries.associateWith {
                parseHapticProfile(buffer)
            }

        val ledProfiles =
            CueAlertLedRole.entries.associateWith {
                parseLedProfile(buffer)
            }

        val biasConfig =
            if (buffer.remaining() >= biasConfigSize) {
                parseBiasConfig(buffer)
            } else {
                defaultBiasConfig()
            }

        val strokeModelThresholdMilli =
            if (buffer.remaining() >= modelThresholdSize) {
                // Stored thresholds are sanitized on the way in too, so a stored 0 becomes the
                // default 525 and a stored 2000 becomes 1000.
                sanitizeModelThresholdMilli(
                    value = buffer.short.toInt() and 0xFFFF,
                    fallback = defaultStrokeModelThresholdMilli(),
                )
            } else {
                defaultStrokeModelThresholdMilli()
            }

        val biasModelThresholdMilli =
            if (buffer.remaining() >= modelThresholdSize / 2) {
                sanitizeModelThresholdMilli(
                    value = buffer.short.toInt() and 0xFFFF,
                    fallback = defaultBiasModelThresholdMilli(),
                )
            } else {
                defaultBiasModelThresholdMilli()
            }

        return CueAlertProductSettings(
            settingsVersion = packetVersion,
            operatingMode = operatingMode,
            deviceNumber = deviceNumber,
            hapticProfiles = hapticProfiles,
            ledProfiles = ledProfiles,
            biasConfig = biasConfig,
            strokeModelThresholdMilli = strokeModelThresholdMilli,
            biasModelThresholdMilli = biasModelThresholdMilli,
        )
    }

    /**
     * Produces the full 114-byte settings packet in parse order. Every value is clamped into the
     * range its byte or 16-bit slot carries. Slots or roles missing from the maps are filled from
     * the default profiles, so a partial settings object still encodes a complete packet.
     */
    fun encodeProductSettings(settings: CueAlertProductSettings): ByteArray {
        val buffer = ByteBuffer.allocate(settingsPacketSize).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put(settings.settingsVersion.coerceIn(0, 255).toByte())
        buffer.put(settings.operatingMode.wireValue.toByte())
        buffer.put(0)
        buffer.put(0)
        // Always exactly six ASCII digits, so the header stays 10 bytes and later fields keep
        // their offsets.
        buffer.put(normalizeDeviceNumber(settings.deviceNumber).toByteArray(Charsets.UTF_8))

        CueAlertHapticSlot.entries.forEach { slot ->
            val profile = settings.hapticProfiles[slot] ?: defaultHapticProfiles().getValue(slot)
            buffer.put(profile.pulseCount.coerceIn(0, 6).toByte())
            // A profile with no pulses is written with amplitude 0, whatever amplitude it holds.
            buffer.put(
                if (profile.pulseCount <= 0) {
                    0.toByte()
                } else {
                    profile.amplitude.coerceIn(0, 255).toByte()
                },
            )
            // Values up to 65535 fit because the device side reads these as unsigned. For example,
            // 40000 is written as the short -25536 and parses back as 40000.
            buffer.putShort(profile.onMs.coerceIn(0, 65535).toShort())
            buffer.putShort(profile.offMs.coerceIn(0, 65535).toShort())
            buffer.put(profile.startLevelPercent.coerceIn(0, 100).toByte())
            buffer.put(profile.endLevelPercent.coerceIn(0, 100).toByte())
        }

        CueAlertLedRole.entries.forEach { role ->
            val profile = settings.ledProfiles[role] ?: defaultLedProfiles().getValue(role)
            buffer.put(profile.effect.wireValue.toByte())
            buffer.put(profile.red.coerceIn(0, 255).toByte())
            buffer.put(profile.green.coerceIn(0, 255).toByte())
            buffer.put(profile.blue.coerceIn(0, 255).toByte())
            // Period is kept to 100..10000 ms, which also stays inside the signed 16-bit range.
            // The byte after the duty cycle is padding that keeps each LED profile 8 bytes wide.
            buffer.putShort(profile.periodMs.coerceIn(100, 10000).toShort())
            buffer.put(profile.dutyPercent.coerceIn(0, 100).toByte())
            buffer.put(0)
        }

        // The config is sanitized first and each field is then clamped to its wire range. Score
        // centre is the only signed 16-bit value in the block, kept to -2000..2000.
        val biasConfig = settings.biasConfig.sanitized()
        buffer.put(biasConfig.smoothKernelSize.coerceIn(1, 31).toByte())
        buffer.put(biasConfig.baselineContextSamples.coerceIn(0, 120).toByte())
        buffer.put(biasConfig.activeMagFloorPercent.coerceIn(0, 95).toByte())
        buffer.put(biasConfig.referenceEnergyLoPercent.coerceIn(0, 99).toByte())
        buffer.put(biasConfig.referenceEnergyHiPercent.coerceIn(0, 99).toByte())
        buffer.put(biasConfig.followEnergyLoPercent.coerceIn(0, 100).toByte())
        buffer.put(biasConfig.followEnergyHiPercent.coerceIn(0, 100).toByte())
        buffer.put(if (biasConfig.invertOutput) 1.toByte() else 0.toByte())
        buffer.putShort(biasConfig.scoreCenterMilli.coerceIn(-2000, 2000).toShort())
        buffer.putShort(biasConfig.scoreScaleMilli.coerceIn(50, 4000).toShort())
        buffer.putShort(biasConfig.threshold1Milli.coerceIn(1, 999).toShort())
        buffer.putShort(biasConfig.threshold2Milli.coerceIn(1, 999).toShort())
        buffer.putShort(biasConfig.threshold3Milli.coerceIn(1, 999).toShort())
        // Reserved 16-bit field, written as 0 so the bias block stays 20 bytes as parseBiasConfig
        // expects.
        buffer.putShort(0)
        buffer.putShort(
            sanitizeModelThresholdMilli(
                value = settings.strokeModelThresholdMilli,
                fallback = defaultStrokeModelThresholdMilli(),
            ).toShort(),
        )
        buffer.putShort(
            sanitizeModelThresholdMilli(
                value = settings.biasModelThresholdMilli,
                fallback = defaultBiasModelThresholdMilli(),
            ).toShort(),
        )
        return buffer.array()
    }

    /**
     * Reads the 20-byte OTA status: version, state, last error, a reserved byte, then four
     * unsigned 32-bit values. They are widened into Long so sizes and CRCs above 2^31 stay
     * positive.
     */
    fun parseOtaStatus(raw: ByteArray): CueAlertOtaStatus? {
        if (raw.size < otaStatusPacketSize) {
            return null
        }

        val buffer = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN)
        val protocolVersion = buffer.get().toInt() and 0xFF
        val state = buffer.get().toInt() and 0xFF
        val lastError = buffer.get().toInt() and 0xFF
        // Reserved byte
        buffer.get()
        return CueAlertOtaStatus(
            protocolVersion = protocolVersion,
            state = state,
            lastError = lastError,
            totalSize = buffer.int.toLong() and 0xFFFF_FFFFL,
            receivedSize = buffer.int.toLong() and 0xFFFF_FFFFL,
            expectedCrc32 = buffer.int.toLong() and 0xFFFF_FFFFL,
            computedCrc32 = buffer.int.toLong() and 0xFFFF_FFFFL,
        )
    }

    /**
     * Builds the 12-byte OTA command: version, command code, two zero bytes, then size and CRC as
     * little-endian 32-bit values. Callers can omit size and CRC, which are then sent as zero.
     */
    fun buildOtaCommand(
        protocolVersion: Int,
        command: Int,
        totalSize: Int = 0,
        expectedCrc32: Long = 0L,
    ): ByteArray {
        return ByteBuffer.allocate(otaCommandPacketSize)
            .order(ByteOrder.LITTLE_ENDIAN)
            .put(protocolVersion.toByte())
            .put(command.toByte())
            .put(0)
            .put(0)
            .putInt(totalSize)
            .putInt(expectedCrc32.toInt())
            .array()
    }

    /**
     * Decodes one batch of raw IMU samples. The header grows from 8 to 12 bytes when the version
     * is 7 or higher and the packet is long enough to hold the device end time. A packet is
     * rejected for an unknown version, a zero sample count or a length below header plus 12 bytes
     * per sample.
     */
    fun parseRawStreamPacket(raw: ByteArray): CueAlertRawStreamPacket? {
        if (raw.size < rawPacketHeaderSize) {
            return null
        }

        val buffer = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN)
        val packetVersion = buffer.get().toInt() and 0xFF
        val sampleCount = buffer.get().toInt() and 0xFF
        val packetSequence = buffer.short.toInt() and 0xFFFF
        val startSampleIndex = buffer.int.toLong() and 0xFFFF_FFFFL
        var endDeviceTimeUs: Long? = null
        val packetHeaderSize =
            if (packetVersion >= 7 && raw.size >= rawPacketHeaderSizeV5) {
                endDeviceTimeUs = buffer.int.toLong() and 0xFFFF_FFFFL
                rawPacketHeaderSizeV5
            } else {
                rawPacketHeaderSize
            }
        // Example: version 7 with 10 samples needs 12 + 10 * 12 = 132 bytes.
        val expectedSize = packetHeaderSize + sampleCount * (rawSampleWordCount * 2)

        if (
            (packetVersion != rawProtocolVersion && packetVersion != bleProtocolVersion) ||
            sampleCount <= 0 ||
            raw.size < expectedSize
        ) {
            return null
        }

        // Words are stored in read order, so word j of sample i sits at index i * 6 + j. They are
        // kept as raw signed values with no scaling.
        val samples = ShortArray(sampleCount * rawSampleWordCount)
        for (index in samples.indices) {
            samples[index] = buffer.short
        }

        return CueAlertRawStreamPacket(
            protocolVersion = packetVersion,
            sampleCount = sampleCount,
            packetSequence = packetSequence,
            startSampleIndex = startSampleIndex,
            endDeviceTimeUs = endDeviceTimeUs,
            flattenedSamples = samples,
        )
    }

    /**
     * Reads the 8-byte collector state, skipping the fourth byte. Device time is present only for
     * version 7 or higher with at least 12 bytes; otherwise it is null.
     */
    fun parseCollectorControlState(raw: ByteArray): CueAlertCollectorControlState? {
        if (raw.size < collectorStateSize) {
            return null
        }

        val buffer = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN)
        val packetVersion = buffer.get().toInt() and 0xFF
        val streamEnabled = (buffer.get().toInt() and 0xFF) != 0
        val sampleRateHz = buffer.get().toInt() and 0xFF
        buffer.get()
        val sampleIndex = buffer.int.toLong() and 0xFFFF_FFFFL
        val deviceTimeUs =
            if (packetVersion >= 7 && raw.size >= collectorStateSizeV5) {
                buffer.int.toLong() and 0xFFFF_FFFFL
            } else {
                null
            }

        return CueAlertCollectorControlState(
            protocolVersion = packetVersion,
            streamEnabled = streamEnabled,
            sampleRateHz = sampleRateHz,
            sampleIndex = sampleIndex,
            deviceTimeUs = deviceTimeUs,
        )
    }

    /**
     * Mode 1 turns streaming on and mode 2 turns it off. The version byte is always
     * bleProtocolVersion, not a caller's value.
     */
    fun buildCollectorControlCommand(enableStream: Boolean): ByteArray {
        val mode = if (enableStream) 1 else 2
        return ByteBuffer.allocate(collectorCommandSize)
            .order(ByteOrder.LITTLE_ENDIAN)
            .put(bleProtocolVersion.toByte())
            .put(mode.toByte())
            .put(0)
            .put(0)
            .array()
    }

    /**
     * Reads the 16-byte diagnostic log summary in wire order. Overwritten count and newest index
     * are unsigned 32-bit values widened into Long.
     */
    fun parseDiagnosticLogState(raw: ByteArray): CueAlertDiagLogState? {
        if (raw.size < diagStateSize) {
            return null
        }

        val buffer = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN)
        return CueAlertDiagLogState(
            protocolVersion = buffer.get().toInt() and 0xFF,
            flags = buffer.get().toInt() and 0xFF,
            capacity = buffer.short.toInt() and 0xFFFF,
            count = buffer.short.toInt() and 0xFFFF,
            entrySize = buffer.short.toInt() and 0xFFFF,
            overwrittenCount = buffer.int.toLong() and 0xFFFF_FFFFL,
            newestSampleIndex = buffer.int.toLong() and 0xFFFF_FFFFL,
        )
    }

    /**
     * Decodes a batch of diagnostic entries after a 6-byte header. The whole batch is rejected
     * when the entry count is 0 or when the packet cannot hold that many 34-byte entries. For
     * example, 3 entries need 6 + 102 = 108 bytes.
     */
    fun parseDiagnosticLogPacket(raw: ByteArray): CueAlertDiagLogPacket? {
        if (raw.size < diagPacketHeaderSize) {
            return null
        }

        val buffer = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN)
        val packetVersion = buffer.get().toInt() and 0xFF
        val entryCount = buffer.get().toInt() and 0xFF
        val packetSequence = buffer.short.toInt() and 0xFFFF
        val totalCount = buffer.short.toInt() and 0xFFFF
        if (entryCount <= 0 || raw.size < diagPacketHeaderSize + entryCount * diagEntrySize) {
            return null
        }

        val entries = ArrayList<CueAlertDiagLogEntry>(entryCount)
        repeat(entryCount) {
            val entry =
                CueAlertDiagLogEntry(
                    sampleIndex = buffer.int.toLong() and 0xFFFF_FFFFL,
                    inferenceUs = buffer.short.toInt() and 0xFFFF,
                    biasRuntimeUs = buffer.short.toInt() and 0xFFFF,
                    presenceScore = buffer.short.toFloat() / 1000f,
                    worldAxy = buffer.short.toFloat() / 100f,
                    accelTrust = (buffer.short.toInt() and 0xFFFF) / 1000f,
                    localStart = buffer.short.toInt() and 0xFFFF,
                    localEnd = buffer.short.toInt() and 0xFFFF,
                    queueDepth = buffer.short.toInt() and 0xFFFF,
                    modelDropCount = buffer.short.toInt() and 0xFFFF,
                    imuErrors = buffer.short.toInt() and 0xFFFF,
                    peakAxy = (buffer.short.toInt() and 0xFFFF) / 100f,
                    biasScore = buffer.short.toFloat() / 1000f,
                    recoveryCount = buffer.short.toInt() and 0xFFFF,
                    rejectReason = buffer.get().toInt() and 0xFF,
                    eventLabel = buffer.get().toInt() and 0xFF,
                    flags = buffer.get().toInt() and 0xFF,
                )
            // Padding byte at the end of each entry
            buffer.get()
            // The padding read just above keeps each entry at a 34-byte stride, so the next entry
            // starts on its own 32-bit index.
            entries += entry
        }

        return CueAlertDiagLogPacket(
            protocolVersion = packetVersion,
            entryCount = entryCount,
            packetSequence = packetSequence,
            totalCount = totalCount,
            entries = entries,
        )
    }

    /**
     * Builds the 4-byte diagnostic command: version, command code (clear or start dump) and two
     * zero bytes.
     */
    fun buildDiagnosticLogCommand(protocolVersion: Int, command: Int): ByteArray {
        return ByteBuffer.allocate(diagCommandSize)
            .order(ByteOrder.LITTLE_ENDIAN)
            .put(protocolVersion.toByte())
            .put(command.toByte())
            .put(0)
            .put(0)
            .array()
    }

    /**
     * Reads one 8-byte haptic profile from the shared settings buffer and advances it. Pulse count
     * and amplitude pass through unclamped. Levels are clamped to 100, except that a pulsing
     * profile with both levels at 0 reads as 100 and 100, as buildHapticPreviewCommand does.
     */
    private fun parseHapticProfile(buffer: ByteBuffer): CueAlertHapticProfile {
        val pulseCount = buffer.get().toInt() and 0xFF
        val amplitude = buffer.get().toInt() and 0xFF
        val onMs = buffer.short.toInt() and 0xFFFF
        val offMs = buffer.short.toInt() and 0xFFFF
        val startLevelPercent = buffer.get().toInt() and 0xFF
        val endLevelPercent = buffer.get().toInt() and 0xFF
        val normalizedStartLevel =
            if (pulseCount > 0 && startLevelPercent == 0 && endLevelPercent == 0) {
                100
            } else {
                startLevelPercent.coerceIn(0, 100)
            }
        val normalizedEndLevel =
            if (pulseCount > 0 && startLevelPercent == 0 && endLevelPercent == 0) {
                100
            } else {
                endLevelPercent.coerceIn(0, 100)
            }

        return CueAlertHapticProfile(
            pulseCount = pulseCount,
            amplitude = amplitude,
            onMs = onMs,
            offMs = offMs,
            startLevelPercent = normalizedStartLevel,
            endLevelPercent = normalizedEndLevel,
        )
    }

    /**
     * Reads one 8-byte LED profile and also consumes its trailing padding byte, so the next
     * profile starts aligned.
     */
    private fun parseLedProfile(buffer: ByteBuffer): CueAlertLedProfile {
        val effect = CueAlertLedEffect.fromWire(buffer.get().toInt() and 0xFF)
        val red = buffer.get().toInt() and 0xFF
        val green = buffer.get().toInt() and 0xFF
        val blue = buffer.get().toInt() and 0xFF
        val periodMs = buffer.short.toInt() and 0xFFFF
        val dutyPercent = buffer.get().toInt() and 0xFF
        buffer.get()

        return CueAlertLedProfile(
            effect = effect,
            red = red,
            green = green,
            blue = blue,
            periodMs = periodMs,
            dutyPercent = dutyPercent,
        )
    }

    /**
     * Reads the 20-byte bias block, including the reserved 16-bit field at its end, and returns
     * the sanitized config. Score centre is read as a signed value; the other 16-bit fields are
     * unsigned.
     */
    private fun parseBiasConfig(buffer: ByteBuffer): CueAlertBiasConfig {
        val config = CueAlertBiasConfig(
            smoothKernelSize = buffer.get().toInt() and 0xFF,
            baselineContextSamples = buffer.get().toInt() and 0xFF,
            activeMagFloorPercent = buffer.get().toInt() and 0xFF,
            referenceEnergyLoPercent = buffer.get().toInt() and 0xFF,
            referenceEnergyHiPercent = buffer.get().toInt() and 0xFF,
            followEnergyLoPercent = buffer.get().toInt() and 0xFF,
            followEnergyHiPercent = buffer.get().toInt() and 0xFF,
            invertOutput = (buffer.get().toInt() and 0xFF) != 0,
            scoreCenterMilli = buffer.short.toInt(),
            scoreScaleMilli = buffer.short.toInt() and 0xFFFF,
            threshold1Milli = buffer.short.toInt() and 0xFFFF,
            threshold2Milli = buffer.short.toInt() and 0xFFFF,
            threshold3Milli = buffer.short.toInt() and 0xFFFF,
        )
        // Reserved field
        buffer.short
        return config.sanitized()
    }

    /**
     * Keeps only digit characters, takes the last six and left-pads with '0'. For example,
     * "AB-1234567" becomes "234567", "42" becomes "000042", and text with no digits becomes
     * "000000".
     */
    private fun normalizeDeviceNumber(deviceIdText: String): String {
        return deviceIdText
            .filter { it.isDigit() }
            .takeLast(6)
            .padStart(6, '0')
    }

    /**
     * Only labels 1 and 2 have a direction. Every other label, including 0, maps to CENTER.
     */
    private fun strokeLabelToDirection(label: Int): BiasDirection {
        return when (label) {
            1 -> BiasDirection.LEFT
            2 -> BiasDirection.RIGHT
            else -> BiasDirection.CENTER
        }
    }
}

const val cueAlertOtaBatteryOnlyMinPercent = 50
const val cueAlertOtaUsbMinBatteryPercent = 20

/**
 * Both comparisons are strict. With USB present, 21 percent passes and 20 does not. Without USB,
 * the battery must exceed 50 percent. Above 50 percent the check passes either way. Reported
 * values outside 0..100 are clamped first.
 */
fun isCueAlertOtaPowerReady(telemetry: CueAlertTelemetry): Boolean {
    val batteryPercent = telemetry.batteryPercent.coerceIn(0, 100)
    return (telemetry.usbPresent && batteryPercent > cueAlertOtaUsbMinBatteryPercent) ||
        batteryPercent > cueAlertOtaBatteryOnlyMinPercent
}

/**
 * Maps LEFT and RIGHT to their SLIGHT classes and every other direction to STRAIGHT, so this
 * mapping never produces a stronger bias class.
 */
internal fun coarseBiasClassFromDirection(direction: BiasDirection): BiasClass {
    return when (direction) {
        BiasDirection.LEFT -> BiasClass.SLIGHT_LEFT
        BiasDirection.RIGHT -> BiasClass.SLIGHT_RIGHT
        else -> BiasClass.STRAIGHT
    }
}

// Maps known legacy threshold presets to their current equivalents; other values pass through unchanged.
internal fun migrateLegacyBiasThresholdTriplet(
    threshold1Milli: Int,
    threshold2Milli: Int,
    threshold3Milli: Int,
): Triple<Int, Int, Int> {
    // A triplet is replaced only when all three values match one row. A partial match such as 170,
    // 220, 601 is returned unchanged.
    return when {
        threshold1Milli == 170 && threshold2Milli == 220 && threshold3Milli == 600 -> {
            Triple(357, 701, 960)
        }
        threshold1Milli == 150 && threshold2Milli == 200 && threshold3Milli == 540 -> {
            Triple(287, 660, 936)
        }
        threshold1Milli == 134 && threshold2Milli == 177 && threshold3Milli == 493 -> {
            Triple(214, 616, 898)
        }
        threshold1Milli == 120 && threshold2Milli == 160 && threshold3Milli == 440 -> {
            Triple(158, 553, 866)
        }
        threshold1Milli == 105 && threshold2Milli == 145 && threshold3Milli == 390 -> {
            Triple(101, 482, 824)
        }
        else -> {
            Triple(threshold1Milli, threshold2Milli, threshold3Milli)
        }
    }
}

/**
 * encodeProductSettings uses these to fill any slot missing from the settings map. Arguments are
 * passed by position in constructor order.
 */
fun defaultHapticProfiles(): Map<CueAlertHapticSlot, CueAlertHapticProfile> {
    return mapOf(
        CueAlertHapticSlot.NONE to CueAlertHapticProfile(1, 255, 80, 0, 100, 100),
        CueAlertHapticSlot.LEFT to CueAlertHapticProfile(2, 255, 140, 90, 100, 100),
        CueAlertHapticSlot.RIGHT to CueAlertHapticProfile(3, 255, 140, 90, 100, 100),
    )
}

/**
 * Fills any LED role missing from the settings map during encoding. Every period here lies inside
 * the 100..10000 ms clamp, so these values are written unchanged.
 */
fun defaultLedProfiles(): Map<CueAlertLedRole, CueAlertLedProfile> {
    return mapOf(
        CueAlertLedRole.NORMAL to CueAlertLedProfile(
            effect = CueAlertLedEffect.SOLID,
            red = 0,
            green = 0,
            blue = 0,
            periodMs = 1200,
            dutyPercent = 100,
        ),
        CueAlertLedRole.LOW_BATTERY to CueAlertLedProfile(
            effect = CueAlertLedEffect.BLINK,
            red = 56,
            green = 0,
            blue = 0,
            periodMs = 1200,
            dutyPercent = 18,
        ),
        CueAlertLedRole.CHARGING to CueAlertLedProfile(
            effect = CueAlertLedEffect.BREATHE,
            red = 0,
            green = 32,
            blue = 80,
            periodMs = 1800,
            dutyPercent = 45,
        ),
        CueAlertLedRole.CHARGED to CueAlertLedProfile(
            effect = CueAlertLedEffect.SOLID,
            red = 0,
            green = 28,
            blue = 8,
            periodMs = 1200,
            dutyPercent = 100,
        ),
        CueAlertLedRole.LEFT_BIAS to CueAlertLedProfile(
            effect = CueAlertLedEffect.SOLID,
            red = 88,
            green = 18,
            blue = 0,
            periodMs = 1000,
            dutyPercent = 100,
        ),
        CueAlertLedRole.RIGHT_BIAS to CueAlertLedProfile(
            effect = CueAlertLedEffect.SOLID,
            red = 0,
            green = 36,
            blue = 88,
            periodMs = 1000,
            dutyPercent = 100,
        ),
        CueAlertLedRole.NO_BIAS to CueAlertLedProfile(
            effect = CueAlertLedEffect.SOLID,
            red = 0,
            green = 48,
            blue = 12,
            periodMs = 1000,
            dutyPercent = 100,
        ),
    )
}

/**
 * Takes the CueAlertBiasConfig constructor defaults. parseProductSettings uses it when the packet
 * ends before the bias block.
 */
fun defaultBiasConfig(): CueAlertBiasConfig {
    return CueAlertBiasConfig()
}

// Non-positive values fall back; positive values are clamped to 50..1000.
fun sanitizeModelThresholdMilli(value: Int, fallback: Int): Int {
    // Examples: 20 becomes 50, 1500 becomes 1000, and 0 with fallback 525 becomes 525. With a
    // fallback of 0 the result is 0, which is how the bias threshold keeps its default.
    return if (value <= 0) {
        if (fallback <= 0) 0 else fallback.coerceIn(50, 1000)
    } else {
        if (value <= 0) 0 else value.coerceIn(50, 1000)
    }
}

/**
 * Zero stays zero through sanitizeModelThresholdMilli, so this default is the one value below 50
 * that survives encoding and parsing.
 */
fun defaultBiasModelThresholdMilli(): Int = 0

/**
 * Lies inside 50..1000, so sanitizing never changes it. It replaces any stroke threshold of zero
 * or less.
 */
fun defaultStrokeModelThresholdMilli(): Int = 525

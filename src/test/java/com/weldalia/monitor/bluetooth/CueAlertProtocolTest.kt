/*
 * Builds CueAlert packets by hand and runs them through CueAlertProtocol: stroke events and their
 * StrokeData conversion, telemetry flags, chunked stroke profiles, both auth-state layouts, a
 * settings encode and parse round trip, and device-info text. Hand-built packets are little-endian
 * and start with version byte 7, and truncated copies must parse to null.
 */
package com.weldalia.monitor.bluetooth

import com.weldalia.monitor.data.BiasClass
import com.weldalia.monitor.data.BiasDirection
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CueAlertProtocolTest {
    /**
     * Returns the whole backing array of exactly size bytes, so any byte the fill block does not
     * write stays zero.
     */
    private fun packet(size: Int, fill: ByteBuffer.() -> Unit): ByteArray =
        ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).apply(fill).array()

    @Test
    fun strokeIsParsedAndClassifiedInDegreesFromProtocolSix() {
        // The layout is the version byte, a direction byte of 1 that reads as LEFT, seven shorts,
        // then two ints. Expected scaling: -2000 gives biasX -2, 312 and 845 give 3.12 and 8.45,
        // and 1500 gives 1.5 degrees of hand rotation.
        val raw = packet(24) {
            put(7); put(1); putShort(-300); putShort(655); putShort(-2000); putShort(1500)
            putShort(312); putShort(845); putShort(420); putInt(9_000); putInt(41)
        }
        val event = CueAlertProtocol.parseStroke(raw)!!
        assertEquals(BiasDirection.LEFT, event.direction)
        assertEquals(-2f, event.biasX, 1e-4f)
        assertEquals(3.12f, event.speed, 1e-4f)
        assertEquals(8.45f, event.acceleration, 1e-4f)
        assertEquals(420, event.durationMs)
        assertEquals(9_000L to 41L, event.sampleIndex to event.eventSequence)
        val stroke = event.toStrokeData()
        assertEquals(BiasClass.MEDIUM_LEFT, stroke.biasClass)
        assertEquals(60f, stroke.straightness, 1e-3f)
        assertEquals(1.5f, stroke.handRotationDeg, 1e-4f)

        // The same bytes tagged as version 5 give straightness 65.5 (the raw 655 in tenths) and
        // STRONG_LEFT, instead of 60 and MEDIUM_LEFT, so the conversion depends on the version
        // byte.
        val legacy = CueAlertProtocol.parseStroke(raw.copyOf().also { it[0] = 5 })!!.toStrokeData()
        assertEquals(65.5f, legacy.straightness, 1e-3f)
        assertEquals(BiasClass.STRONG_LEFT, legacy.biasClass)
        assertNull(CueAlertProtocol.parseStroke(raw.copyOf(23)))
    }

    @Test
    fun telemetryFieldsAndFlagsAreRead() {
        val raw = packet(57) {
            // 200 is written as the signed byte -56, so reading back 200 Hz shows that the rate is
            // read unsigned.
            put(7); put(0xA3.toByte()); putShort(3900); putShort(5000); put(72); put(200.toByte())
            putInt(123_456); putShort(2)
            repeat(17) { putShort(((it + 1) * 100).toShort()) }
            put(2); putShort(250); putShort(1800); putShort(390); putShort(77)
        }
        val telemetry = CueAlertProtocol.parseTelemetry(raw)!!
        assertEquals(3900 to 72, telemetry.batteryMv to telemetry.batteryPercent)
        assertEquals(200, telemetry.sampleRateHz)
        assertEquals(123_456L, telemetry.sampleIndex)
        assertEquals(0.1f, telemetry.accelXG, 1e-4f)
        assertEquals(BiasDirection.RIGHT, telemetry.lastDirection)
        assertEquals(77, telemetry.sequence)
        // 0xA3 must yield exactly these four flags set and the other two clear.
        assertTrue(telemetry.usbPresent && telemetry.charging && telemetry.imuReady && telemetry.sampleValid)
        assertFalse(telemetry.lowBattery || telemetry.hapticReady)
        assertTrue(isCueAlertOtaPowerReady(telemetry))
        // Flags and percent change together here, so the test does not show that either one alone
        // decides OTA power readiness.
        assertFalse(isCueAlertOtaPowerReady(telemetry.copy(flags = 0, batteryPercent = 50)))
        assertNull(CueAlertProtocol.parseTelemetry(raw.copyOf(56)))
    }

    @Test
    fun chunkedStrokeProfileCarriesItsPlaceAndCurves() {
        // A 17-byte header is followed by three samples stored curve by curve: bias, hand
        // rotation, an unchecked curve, then acceleration.
        val raw = packet(17 + 3 * 8) {
            put(7); put(1); put(1); put(3); put(3); putShort(30); putShort(410); putInt(8_800); putInt(41)
            listOf<Short>(-150, 0, 150).forEach { putShort(it) }
            listOf<Short>(10, 20, 30).forEach { putShort(it) }
            listOf<Short>(100, 200, 300).forEach { putShort(it) }
            // 60000 wraps to a negative short when written; reading it back as 600 shows that
            // acceleration is unsigned and in hundredths, just as bias -150 becomes -1.5.
            listOf(400, 500, 60000).forEach { putShort(it.toShort()) }
        }
        val event = CueAlertProtocol.parseStrokeProfile(raw)!!
        assertEquals(1 to 3, event.chunkIndex to event.chunkCount)
        assertEquals(30, event.totalSampleCount)
        assertEquals(41L, event.eventSequence)
        assertEquals(listOf(-1.5f, 0f, 1.5f), event.profile.biasCurveDeg)
        assertEquals(listOf(0.1f, 0.2f, 0.3f), event.profile.handRotationCurveDeg)
        assertEquals(600f, event.profile.accelerationCurveMps2.last(), 1e-3f)
        assertNull(CueAlertProtocol.parseStrokeProfile(raw.copyOf(40)))
        // Zeroing the second byte must also make the packet invalid.
        assertNull(CueAlertProtocol.parseStrokeProfile(raw.copyOf().also { it[1] = 0 }))
    }

    @Test
    fun authStateIsReadInBothForms() {
        val legacy = CueAlertProtocol.parseAuthState(packet(10) { put(7); put(1); putShort(300); put("000123".toByteArray()) })!!
        assertTrue(legacy.authorized)
        assertEquals("000123", legacy.deviceNumber)
        assertEquals(300, legacy.sessionSeconds)

        val uuid = ByteArray(16) { it.toByte() }
        val keyHash = ByteArray(32) { (0xF0 + it % 16).toByte() }
        val challenge = ByteArray(32) { 7 }
        // This is the long form, zero-padded to 158 bytes. Only the three bytes after the
        // challenge may come back as the signature, not the padding.
        val secure = CueAlertProtocol.parseAuthState(packet(158) {
            put(7); put(0); putShort(12); put(CueAlertProtocol.authMethodEcdsaP256.toByte()); put(3)
            put(uuid); put(keyHash); put(challenge); put(byteArrayOf(9, 8, 7))
        })!!
        assertFalse(secure.authorized)
        assertEquals(CueAlertProtocol.authMethodEcdsaP256, secure.authMethod)
        // Byte strings come back as lowercase hex, two characters per byte.
        assertEquals("000102030405060708090a0b0c0d0e0f", secure.deviceUuid)
        assertEquals(64, secure.publicKeySha256.length)
        assertTrue(secure.publicKeySha256.startsWith("f0f1f2"))
        assertArrayEquals(challenge, secure.lastChallenge)
        assertArrayEquals(byteArrayOf(9, 8, 7), secure.signature)
    }

    @Test
    fun settingsSurviveEncodeAndParse() {
        val settings = CueAlertProductSettings(
            operatingMode = CueAlertOperatingMode.DATA_COLLECTION,
            deviceNumber = "DEV-000777",
            hapticProfiles = defaultHapticProfiles() + (CueAlertHapticSlot.LEFT to CueAlertHapticProfile(4, 200, 120, 60, 80, 20)),
            ledProfiles = defaultLedProfiles() + (CueAlertLedRole.LEFT_BIAS to CueAlertLedProfile(CueAlertLedEffect.BREATHE, 10, 20, 30, 1500, 40)),
            biasConfig = CueAlertBiasConfig(threshold1Milli = 158, threshold2Milli = 553, threshold3Milli = 866),
            strokeModelThresholdMilli = 975,
            biasModelThresholdMilli = 30,
        )
        val raw = CueAlertProtocol.encodeProductSettings(settings)
        val parsed = CueAlertProtocol.parseProductSettings(raw)!!
        // The device number loses its DEV- prefix and the bias model threshold of 30 comes back as
        // 50; every other field survives unchanged.
        assertEquals(settings.copy(deviceNumber = "000777", biasModelThresholdMilli = 50), parsed)
        // Thresholds of a legacy preset come back migrated.
        val legacy = CueAlertProtocol.encodeProductSettings(settings.copy(biasConfig = CueAlertBiasConfig(threshold1Milli = 170, threshold2Milli = 220, threshold3Milli = 600)))
        assertEquals(Triple(357, 701, 960), CueAlertProtocol.parseProductSettings(legacy)!!.biasConfig.let { Triple(it.threshold1Milli, it.threshold2Milli, it.threshold3Milli) })
        // A 90-byte prefix still parses, with the default stroke model threshold, while 89 bytes
        // fail, so 90 is the shortest accepted settings packet.
        assertEquals(defaultStrokeModelThresholdMilli(), CueAlertProtocol.parseProductSettings(raw.copyOf(90))!!.strokeModelThresholdMilli)
        assertNull(CueAlertProtocol.parseProductSettings(raw.copyOf(89)))
    }

    @Test
    fun deviceInfoTextIsSplitIntoFields() {
        // uuid and pksha come back lowercased, ota and otav set the two OTA flags, and run and
        // boot naming different slots clear bootMatchesRunning.
        val text = "name=CueAlert-CA01; fw=1.4.31; hw=ESP32-C3-MINI-1; proto=7; idf=v5.2; dev=000123; " +
            "uuid=ABCDEF; pksha=FF00; auth=ecdsa; ota=1; run=ota_0; boot=ota_1; otas=2; otav=1; bootok=0"
        val info = CueAlertProtocol.parseDeviceInfo(text.toByteArray())
        assertEquals("CueAlert-CA01", info.name)
        assertEquals("1.4.31", info.firmwareVersion)
        assertEquals("ESP32-C3-MINI-1", info.hardwareModel)
        assertEquals(7, info.protocolVersion)
        assertEquals("v5.2", info.idfVersion)
        assertEquals("000123", info.deviceNumber)
        assertEquals("abcdef" to "ff00", info.deviceUuid to info.publicKeySha256)
        assertTrue(info.otaSupported && info.otaImageStateValid)
        assertFalse(info.bootMatchesRunning)
        assertEquals(2, info.otaImageState)
        // A missing fw key reads as "--", and empty input gives the default info.
        assertEquals("--", CueAlertProtocol.parseDeviceInfo("name=x".toByteArray()).firmwareVersion)
        assertEquals(CueAlertDeviceInfo(), CueAlertProtocol.parseDeviceInfo(ByteArray(0)))
    }
}

/*
 * Checks StrokeViewModel end to end against a StandInBand and, for service features, against a
 * local product service from productService. Most tests begin with connectedViewModel(band), which
 * hands back a view model already linked to the band. The others bind or pair through
 * ProductRepository or the view model first. Band events and commands complete asynchronously, so
 * each outcome is polled with waitFor, while suspend calls run under runBlocking. Tests that start
 * a service call stop at their end, and the band is shut down after every test.
 */
package com.weldalia.monitor.viewmodel

import com.weldalia.monitor.addFirmware
import com.weldalia.monitor.bluetooth.CueAlertHapticProfile
import com.weldalia.monitor.bluetooth.CueAlertHapticSlot
import com.weldalia.monitor.bluetooth.CueAlertOperatingMode
import com.weldalia.monitor.bluetooth.CueAlertProtocol
import com.weldalia.monitor.connectedViewModel
import com.weldalia.monitor.data.BandConnectionPhase
import com.weldalia.monitor.data.BiasClass
import com.weldalia.monitor.data.StrokeProfile
import com.weldalia.monitor.grantBluetooth
import com.weldalia.monitor.i18n.Language
import com.weldalia.monitor.i18n.persistPreferredLanguage
import com.weldalia.monitor.product.ProductRepository
import com.weldalia.monitor.productService
import com.weldalia.monitor.stubs.StandInBand
import com.weldalia.monitor.testApp
import com.weldalia.monitor.waitFor
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StrokeViewModelTest {
    private val band = StandInBand()

    @After
    fun tearDown() = band.shutdown()

    @Test
    fun boundBandConnectsWithLiveLinkValuesAndDisconnects() {
        val viewModel = connectedViewModel(band)
        val state = viewModel.bandState.value
        assertEquals(BandConnectionPhase.CONNECTED, state.phase)
        assertEquals(band.name to band.firmwareVersion, state.deviceName to state.firmwareVersion)
        // The link's MTU and signal strength are expected to come through as 185 and -58.
        assertEquals(185, state.mtu)
        assertEquals(-58, state.signalStrength)
        assertTrue(viewModel.authState.value.authorized)
        band.sendTelemetry()
        // Telemetry flows only after the band sends it; a non-zero receivedAtMillis marks its
        // first arrival.
        waitFor { viewModel.telemetry.value.receivedAtMillis > 0 }
        assertTrue(viewModel.telemetry.value.imuReady && viewModel.telemetry.value.hapticReady)
        assertEquals(86, viewModel.telemetry.value.batteryPercent)

        // Toggling while connected disconnects: authorization drops and the band side closes too.
        // Toggling again reconnects.
        viewModel.toggleConnection()
        waitFor { viewModel.bandState.value.phase == BandConnectionPhase.DISCONNECTED }
        assertFalse(viewModel.authState.value.authorized)
        assertFalse(band.isConnected)
        viewModel.toggleConnection()
        waitFor { viewModel.bandState.value.isConnected }
    }

    @Test
    fun strokeFromTheBandIsShownStoredAndCleared() {
        val viewModel = connectedViewModel(band)
        band.stroke(biasDeg = -2f, handRotationDeg = 3f, speedMps = 2.6f, accelerationMps2 = 7f)
        // A 21-point bias curve shows that the stroke's curves have arrived, not only the stroke
        // itself.
        waitFor { viewModel.currentStroke.value?.profile?.biasCurveDeg?.size == 21 }
        val stroke = viewModel.currentStroke.value!!
        assertEquals(BiasClass.MEDIUM_LEFT, stroke.biasClass)
        // A bias of -2° classifies as medium left with straightness 60, and the hand-rotation
        // curve ends at the 3° that was sent.
        assertEquals(60f, stroke.straightness, 0.01f)
        assertEquals(2.6f to 7f, stroke.speed to stroke.acceleration)
        assertEquals(3f, stroke.profile.handRotationCurveDeg.last(), 0.01f)
        assertEquals(listOf(stroke), viewModel.strokeHistory.value)
        // The stroke is kept both in the view model's history and in the repository.
        assertEquals(listOf(stroke), ProductRepository(testApp).loadStrokeHistory())

        viewModel.clearHistory()
        // Clearing takes effect at once, so no waitFor comes before these checks.
        assertNull(viewModel.currentStroke.value)
        assertEquals(0, viewModel.getTotalStrokes())
        assertEquals(emptyList<Any>(), ProductRepository(testApp).loadStrokeHistory())
    }

    @Test
    fun flatStrokeCurvesAreRebuiltFromTheTelemetryMotionBeforeTheStroke() {
        val viewModel = connectedViewModel(band)
        band.stroke(biasDeg = 0f, curves = false)
        waitFor { viewModel.strokeHistory.value.size == 1 }
        // Sent without curves and with no motion before it, the first stroke keeps an empty
        // StrokeProfile.
        assertEquals(StrokeProfile(), viewModel.strokeHistory.value.single().profile)

        // A push of 0.42 s at 200 Hz whose acceleration rises to 8 m/s² and falls, then its stroke.
        repeat(84) { i ->
            val before = viewModel.telemetry.value.sampleIndex
            // sin(π·i/83) is 0 at i = 0 and i = 83 and reaches about 7.9986 at i = 41 and i = 42,
            // within the 0.05 allowed below. Each sample waits for the index to change, so none is
            // skipped.
            band.sendTelemetrySample(8f * sin(PI.toFloat() * i / 83))
            waitFor { viewModel.telemetry.value.sampleIndex != before }
        }
        band.stroke(biasDeg = 0f, speedMps = 2.1f, accelerationMps2 = 8f, curves = false)
        waitFor { viewModel.strokeHistory.value.size == 2 }
        // first() is the newer stroke here, since the older one kept an empty profile; its curves
        // hold the 84 samples pushed.
        val profile = ProductRepository(testApp).loadStrokeHistory().first().profile
        assertEquals(84, profile.speedCurveMps.size)
        // The acceleration is never negative, so the speed never falls. The pulse integrates to
        // about (2/π)·8 × 0.415 ≈ 2.1 m/s, which matches the reported speed and clears the 1.5
        // floor.
        assertTrue(profile.speedCurveMps.zipWithNext().all { (a, b) -> b >= a })
        assertTrue(profile.speedCurveMps.last() > 1.5f)
        assertEquals(8f, profile.accelerationCurveMps2.max(), 0.05f)
    }

    @Test
    fun appliedSettingsReachTheBandAndItsAnswerComesBack() {
        val viewModel = connectedViewModel(band)
        val wanted = viewModel.productSettings.value.copy(
            operatingMode = CueAlertOperatingMode.DATA_COLLECTION,
            deviceNumber = "999999",
            strokeModelThresholdMilli = 975,
        )
        assertTrue(runBlocking { viewModel.applyProductSettings(wanted) })
        // The band keeps its own device number, so the expected settings are the wanted ones with
        // "999999" replaced by it.
        assertEquals(wanted.copy(deviceNumber = band.deviceNumber), band.settings)
        assertEquals(band.settings, viewModel.productSettings.value)
        // The band's answer, not the request, is what the view model and the repository cache
        // hold.
        assertEquals(band.settings, ProductRepository(testApp).preferences.value.cachedSettings)

        viewModel.restoreDefaultProductSettings()
        // Restoring defaults brings the threshold back to 525 but leaves the operating mode at
        // data collection.
        waitFor { band.settings.strokeModelThresholdMilli == 525 }
        assertEquals(CueAlertOperatingMode.DATA_COLLECTION, band.settings.operatingMode)
        band.dropLinks()
        waitFor { !viewModel.bandState.value.isConnected }
        // Without a connection, applying settings returns false.
        assertFalse(runBlocking { viewModel.applyProductSettings(wanted) })
    }

    @Test
    fun ledAndHapticCommandsReachTheBand() {
        val viewModel = connectedViewModel(band)
        viewModel.setLedManual(10, 200, 30)
        waitFor { viewModel.ledState.value.manualEnabled }
        // The manual colour reaches the band as the same red, green and blue values.
        assertEquals(Triple(10, 200, 30), band.ledState.let { Triple(it.red, it.green, it.blue) })
        viewModel.setLedAuto()
        waitFor { !viewModel.ledState.value.manualEnabled }
        assertFalse(band.ledState.manualEnabled)

        val profile = CueAlertHapticProfile(pulseCount = 3, amplitude = 220, onMs = 90, offMs = 60)
        viewModel.previewHapticOnDevice(CueAlertHapticSlot.RIGHT, profile)
        waitFor { band.hapticPreviews.isNotEmpty() }
        // The bytes the band receives equal the command CueAlertProtocol builds for the same slot
        // and profile.
        assertArrayEquals(CueAlertProtocol.buildHapticPreviewCommand(CueAlertHapticSlot.RIGHT, profile), band.hapticPreviews.last())
    }

    @Test
    fun securePairingCodeBindsAndTheBandProvesItsKey() {
        grantBluetooth()
        // A fresh view model with Bluetooth granted and nothing bound yet.
        val viewModel = StrokeViewModel(testApp)
        assertEquals(
            viewModel.run { runBlocking { pairSelectedDevice(band.address, "cuealert-secure:bm90LWpzb24") } }?.isNotBlank(),
            true,
        )
        // The address is passed in lowercase, yet the preferences below hold band.address.
        assertNull(runBlocking { viewModel.pairSelectedDevice(band.address.lowercase(), band.pairingCode) })
        val preferences = ProductRepository(testApp).preferences.value
        assertEquals(band.address, preferences.boundDeviceAddress)
        assertEquals(band.name, preferences.boundSecureDevice?.bleName)
        assertEquals(band.name, viewModel.bindReadyDeviceId.value)
        viewModel.connect()
        waitFor { viewModel.bandState.value.isConnected }
        // Connecting after secure pairing authorizes through ECDSA P-256.
        assertEquals(CueAlertProtocol.authMethodEcdsaP256, viewModel.authState.value.authMethod)
        assertTrue(viewModel.authState.value.authorized)
    }

    @Test
    fun firmwareInstallNeedsANewerReleaseAConnectionAndPower() {
        // English is chosen so that the error texts below match.
        persistPreferredLanguage(testApp, Language.ENGLISH)
        val service = productService { it.addFirmware("1.4.10"); it.addFirmware("1.4.1") }
        band.setPower(40, usb = false)
        val viewModel = connectedViewModel(band)
        viewModel.installLatestFirmware()
        // Before any check, no release is ready, so install refuses at once.
        waitFor { viewModel.firmwareUpdateState.value.errorMessage == "No newer firmware package is ready. Tap Check first." }

        viewModel.saveServiceBaseUrl(service.baseUrl)
        viewModel.checkFirmwareUpdate()
        waitFor { viewModel.firmwareUpdateState.value.availableReleases.size == 2 }
        assertEquals("1.4.10", viewModel.firmwareUpdateState.value.latestRelease?.version)
        viewModel.installLatestFirmware()
        // Even with 1.4.10 found as the latest of the two releases, install stays blocked while
        // the band runs at 40% without USB.
        waitFor { viewModel.firmwareUpdateState.value.errorMessage?.startsWith("Firmware upgrade is blocked.") == true }

        band.dropLinks()
        waitFor { !viewModel.bandState.value.isConnected }
        viewModel.installLatestFirmware()
        // Once the band is disconnected, install stops on the connection check instead.
        waitFor { viewModel.firmwareUpdateState.value.errorMessage == "Connect to the band before installing firmware." }
        service.stop()
    }

    @Test
    fun firmwareFromTheServiceIsInstalledOverTheAirAndReadBack() {
        persistPreferredLanguage(testApp, Language.ENGLISH)
        val service = productService { it.addFirmware("1.5.0", size = 20_000) }
        val viewModel = connectedViewModel(band)
        viewModel.saveServiceBaseUrl(service.baseUrl)
        viewModel.checkFirmwareUpdate()
        waitFor { viewModel.firmwareUpdateState.value.latestRelease != null }
        viewModel.installLatestFirmware()
        // Allows up to 60 s, advancing 200 ms per poll, for the transfer to finish.
        waitFor(timeoutMs = 60_000, advanceMs = 200) { viewModel.firmwareUpdateState.value.phaseLabel == "Installed 1.5.0" }
        assertEquals(1f, viewModel.firmwareUpdateState.value.progress)
        assertEquals("1.5.0", band.firmwareVersion)
        assertEquals("1.5.0", viewModel.deviceInfo.value.firmwareVersion)
        // After install the band reports 1.5.0, the view model reads it back, and the link is
        // still up.
        assertTrue(viewModel.bandState.value.isConnected)
        service.stop()
    }

    @Test
    fun diagnosticLogIsExportedAsCsvAndCleared() {
        val viewModel = connectedViewModel(band)
        // Five strokes with biases -2, -1, 0, 1 and 2 degrees, each expected to add one diagnostic
        // entry.
        repeat(5) { band.stroke(biasDeg = it - 2f) }
        viewModel.exportDeviceDiagnosticLog()
        waitFor { viewModel.diagnosticLogExportFile.value != null }
        val lines = viewModel.diagnosticLogExportFile.value!!.readLines()
        // Index 1 holds the count of 5 and index 5 the column header; every later row is one entry
        // whose column 16 reads 1.
        assertEquals("# count,5", lines[1])
        assertTrue(lines[5].startsWith("sample_index,inference_us"))
        assertEquals(5, lines.drop(6).size)
        assertTrue(lines.drop(6).all { it.split(",")[16] == "1" })
        viewModel.clearDeviceDiagnosticLog()
        // Clearing is checked on the band side, where the entry count falls to 0.
        waitFor { band.diagnosticEntryCount == 0 }
    }

    @Test
    fun activationIsReportedOnceAndStrokesUploadOnlyWithConsent() {
        val service = productService()
        grantBluetooth()
        // The service URL and the binding are saved before the view model exists, so it starts
        // with both.
        ProductRepository(testApp).run {
            saveServiceBaseUrl(service.baseUrl)
            bindDevice(band.deviceId, band.address)
        }
        val viewModel = StrokeViewModel(testApp)
        val userId = viewModel.productPreferences.value.userProfile.userId
        // The user is registered with the service as soon as the view model is created, before any
        // connection.
        waitFor { service.users.containsKey(userId) }
        viewModel.connect()
        waitFor { ProductRepository(testApp).isDeviceActivated(band.deviceId) }
        viewModel.toggleConnection()
        waitFor { !viewModel.bandState.value.isConnected }
        viewModel.toggleConnection()
        waitFor { viewModel.bandState.value.isConnected }
        // The second connection reports no further activation: the service holds exactly one, with
        // the band's device id as device_number.
        assertEquals(band.deviceId, service.activations.single().getString("device_number"))

        band.stroke(biasDeg = 1f)
        // Made before consent, this stroke is not uploaded, as the count below shows.
        waitFor { viewModel.strokeHistory.value.size == 1 }
        viewModel.setUsageTrackingConsent(true)
        band.stroke(biasDeg = -1f)
        waitFor { service.strokeUploads.isNotEmpty() }
        // Only the stroke sent after consent is uploaded, and it carries the profile's user id.
        assertEquals(1, service.strokeUploads.size)
        assertEquals(userId, service.strokeUploads.single().getString("user_id"))
        service.stop()
    }
}

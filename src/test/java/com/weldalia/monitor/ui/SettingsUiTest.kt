/*
 * Drives the settings screens against a StandInBand. It covers language switching across tabs and
 * restarts, sharing the device log and unbinding, detection presets and haptic previews written to
 * the band, pairing by typed device ID or QR code with the consent prompt, and the firmware
 * release list from a stub service. openConnectedSettings gives the common start: Bluetooth
 * granted, band bound and connected, and one settings page open.
 */
package com.weldalia.monitor.ui

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.journeyapps.barcodescanner.CaptureActivity
import com.google.zxing.client.android.Intents
import com.weldalia.monitor.addFirmware
import com.weldalia.monitor.bluetooth.CueAlertHapticSlot
import com.weldalia.monitor.bluetooth.CueAlertProtocol
import com.weldalia.monitor.bluetooth.defaultHapticProfiles
import com.weldalia.monitor.grantBluetooth
import com.weldalia.monitor.i18n.ChineseStrings
import com.weldalia.monitor.i18n.EnglishStrings
import com.weldalia.monitor.i18n.Language
import com.weldalia.monitor.product.ProductRepository
import com.weldalia.monitor.productService
import com.weldalia.monitor.qr.DeviceQrCaptureActivity
import com.weldalia.monitor.stubs.StandInBand
import com.weldalia.monitor.testApp
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SettingsUiTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val strings = ChineseStrings
    /**
     * A var because one pairing test shuts the default band down and replaces it; tearDown then
     * stops whichever band is current.
     */
    private var band = StandInBand()

    @After
    fun tearDown() = band.shutdown()

    /**
     * Waiting for the disconnect label confirms the band is connected before the settings page
     * opens.
     */
    private fun openConnectedSettings(page: String) {
        grantBluetooth()
        bindWithoutAsking(band)
        launchApp()
        rule.clickText(strings.connectActionConnectBand)
        rule.waitForText(strings.connectActionDisconnect)
        rule.clickText(strings.tabSettings)
        rule.clickText(page)
    }

    @Test
    fun languageSwitchReachesEveryTabAndSurvivesARestart() {
        // Bluetooth is not granted in this test, and the relaunched app is expected to show the
        // disconnected badge.
        bindWithoutAsking(band)
        val scenario = launchApp()
        rule.clickText(strings.tabSettings)
        rule.clickText(strings.languageSectionTitle)
        // One choice must update every tab and persist after the scenario is closed.
        rule.clickText(Language.ENGLISH.displayName)
        rule.assertShown(EnglishStrings.languageSectionDescription)
        rule.clickText(EnglishStrings.tabDashboard)
        rule.assertShown(EnglishStrings.liveLink)
        rule.clickText(EnglishStrings.tabHistory)
        rule.assertShown(EnglishStrings.strokeHistory)
        rule.clickText(EnglishStrings.tabAnalysis)
        rule.assertShown(EnglishStrings.analysisTitle)
        scenario.close()
        launchApp()
        rule.assertShown(EnglishStrings.tabSettings)
        rule.assertShown(EnglishStrings.connectionBadgeDisconnected)
    }

    @Test
    fun deviceLogIsSharedAndUnbindReturnsToPairing() {
        openConnectedSettings(strings.deviceSectionTitle)
        band.stroke(biasDeg = 1f)
        rule.clickText(strings.shareDiagnosticLogChooser)
        val chooser = rule.startedActivity(Intent.ACTION_CHOOSER)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The log is shared as CSV through the app's file provider.
        assertEquals(Intent.ACTION_SEND to "text/csv", send.action to send.type)
        assertEquals("com.weldalia.monitor.fileprovider", send.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)!!.authority)

        rule.clickText(strings.unbindCurrentDevice)
        // The confirm text is matched only inside the dialog.
        rule.onNode(hasText(strings.unbindConfirm) and hasAnyAncestor(isDialog())).performClick()
        rule.waitForText(strings.bindTitle)
        assertFalse(ProductRepository(testApp).preferences.value.hasBoundDevice)
        // Unbinding returns to the bind screen, clears the stored binding and disconnects the
        // band.
        rule.waitUntil { !band.isConnected }
    }

    @Test
    fun detectionPresetReachesTheBandAndItsAnswerIsShown() {
        openConnectedSettings(strings.thresholdTitle)
        rule.clickText("Low sensitivity")
        // Each preset is written to the band, and the screen shows the band's values: 975 for the
        // stroke model, then 101, 482 and 824 for the bias thresholds. The ten-second wait allows
        // for the round trip.
        rule.waitUntil(10_000) { band.settings.strokeModelThresholdMilli == 975 }
        rule.assertShown("975")
        rule.clickText("Very strict")
        rule.waitUntil(10_000) { band.settings.biasConfig.threshold1Milli == 101 }
        rule.assertShown("101 / 482 / 824")
    }

    @Test
    fun hapticPreviewReachesTheBand() {
        openConnectedSettings(strings.hapticModes)
        rule.clickText(strings.previewAction)
        rule.waitUntil(10_000) { band.hapticPreviews.isNotEmpty() }
        // Exactly one preview must arrive, byte-equal to the command for the NONE slot's default
        // profile.
        val expected = CueAlertProtocol.buildHapticPreviewCommand(CueAlertHapticSlot.NONE, defaultHapticProfiles().getValue(CueAlertHapticSlot.NONE))
        assertArrayEquals(expected, band.hapticPreviews.single())
    }

    @Test
    fun typedDeviceIdPairsTheBandThenConsentIsAsked() {
        band.shutdown()
        // A band with its own address and name, which is paired here by its typed device ID.
        band = StandInBand(address = "C0:FF:EE:00:02:0B", name = "CueAlert Band")
        grantBluetooth()
        launchApp()
        rule.clickText(strings.scanNearbyDevices)
        rule.waitForText(band.name)
        rule.clickText(band.name)
        rule.onNodeWithText(strings.deviceIdLabel).performTextInput(band.deviceId)
        rule.clickText(strings.pairSelectedDevice)
        rule.waitForText(strings.bindSuccessDeviceId(band.deviceId))
        rule.clickText(strings.continueAction)
        rule.waitForText(strings.consentTitle)
        // Declining consent must still mark it as asked, with tracking off, and the app then
        // connects to the bound address.
        rule.clickText(strings.notNow)
        rule.waitForText(strings.tabDashboard)
        val preferences = ProductRepository(testApp).preferences.value
        assertEquals(band.address, preferences.boundDeviceAddress)
        assertTrue(preferences.usageConsentAsked && !preferences.usageTrackingEnabled)
        rule.waitForText(strings.connectActionDisconnect)
    }

    @Test
    fun qrPairingCodeBindsTheSecureBandThenConsentIsAllowed() {
        grantBluetooth()
        val scenario = launchApp()
        rule.clickText(strings.scanNearbyDevices)
        rule.waitForText(band.name)
        rule.clickText(band.name)
        rule.clickText(strings.scanQr)
        // Scanning starts DeviceQrCaptureActivity, a CaptureActivity subclass, for a result. The
        // shadow feeds back the band's pairing code as the scan result, and the success message
        // then names the band.
        scenario.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(DeviceQrCaptureActivity::class.java.name, request.intent.component!!.className)
            assertTrue(CaptureActivity::class.java.isAssignableFrom(DeviceQrCaptureActivity::class.java))
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, band.pairingCode))
        }
        rule.waitForText(strings.bindSuccessDeviceId(band.name))
        rule.clickText(strings.continueAction)
        // Allowing consent turns usage tracking on, and the secure binding keeps the band's BLE
        // name.
        rule.clickText(strings.allow)
        rule.waitForText(strings.connectActionDisconnect)
        assertEquals(band.name, ProductRepository(testApp).preferences.value.boundSecureDevice?.bleName)
        assertTrue(ProductRepository(testApp).preferences.value.usageTrackingEnabled)
    }

    @Test
    fun firmwarePageListsTheServiceReleases() {
        // The stub URL is saved here without the /ota suffix used in ProductServiceTest, and both
        // releases must be listed.
        val service = productService { it.addFirmware("1.5.0"); it.addFirmware("1.4.9") }
        ProductRepository(testApp).saveServiceBaseUrl(service.baseUrl)
        bindWithoutAsking(band)
        launchApp()
        rule.clickText(strings.tabSettings)
        rule.clickText(strings.firmwareUpdate)
        rule.clickText(strings.checkForUpdates)
        rule.waitForText("CueAlert firmware 1.5.0", substring = true)
        rule.assertShown("CueAlert firmware 1.4.9", substring = true)
        service.stop()
    }
}

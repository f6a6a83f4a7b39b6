// The start command's host: there is no Android device here, so this runs MainActivity under
// Robolectric (run by `mvn -q test -Dtest=AppStart`, see the README) with the stand-in band and the
// product-service replacement, writes screenshots and prints the texts on screen.
package com.weldalia.monitor.stubs

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.weldalia.monitor.MainActivity
import com.weldalia.monitor.i18n.ChineseStrings
import com.weldalia.monitor.product.ProductRepository
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    private val output = File(System.getProperty("appStart.output", "target/app-start"))
    private val app = RuntimeEnvironment.getApplication()
    private val band = StandInBand()
    private val service = ProductServiceStub(File(output, "service-data").apply {
        File(this, "firmware/${band.hardwareModel}").mkdirs()
        File(this, "firmware/${band.hardwareModel}/cuealert-1.5.0.bin").writeBytes(StandInBand.firmwareImage("1.5.0"))
        File(this, "devices").mkdirs()
        File(this, "devices/${band.deviceId}.json").writeText(band.credentialJson().toString())
    }).start()

    init {
        // Before the app starts: the user points it at the service and allows Bluetooth.
        ProductRepository(app).saveServiceBaseUrl(service.baseUrl)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val strings = ChineseStrings
        show("opening")

        rule.onNodeWithText(strings.scanNearbyDevices).performClick()
        waitForText(band.name)
        rule.onNodeWithText(band.name).performClick()
        rule.onNodeWithText(strings.deviceIdLabel).performTextInput(band.deviceId)
        rule.onNodeWithText(strings.pairSelectedDevice).performScrollTo().performClick()
        waitForText(strings.continueAction)
        rule.onNodeWithText(strings.continueAction).performClick()
        waitForText(strings.allow)
        rule.onNodeWithText(strings.allow).performClick()
        waitForText(strings.connectActionDisconnect)
        band.sendTelemetry()
        band.stroke(biasDeg = -1.2f, handRotationDeg = 4f, speedMps = 2.7f, accelerationMps2 = 7.5f)
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(strings.waitingForStrokeData)).fetchSemanticsNodes().isEmpty() }
        show("dashboard")
        band.shutdown()
        service.stop()
    }

    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /** Writes the screen to <output>/<name>.png and prints its texts. */
    private fun show(name: String) {
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(output, "$name.png")
        output.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        println("== $name (${file.path})")
        texts.forEach { println("  $it") }
    }
}

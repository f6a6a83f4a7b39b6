/*
 * Drives MainActivity through Compose UI checks under Robolectric on a fixed phone screen,
 * expecting the Chinese strings throughout. Each test seeds state first (a device binding, the
 * Bluetooth grant or saved stroke history) and only then calls launchApp, so the app reads that
 * state when it starts. Text checks go through the waiting helpers, because band data and
 * navigation arrive asynchronously. One StandInBand per test instance feeds strokes and is shut
 * down after every test.
 */
package com.weldalia.monitor.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.weldalia.monitor.data.BiasClass
import com.weldalia.monitor.data.BiasDirection
import com.weldalia.monitor.data.StrokeData
import com.weldalia.monitor.grantBluetooth
import com.weldalia.monitor.i18n.ChineseStrings
import com.weldalia.monitor.i18n.LanguageProvider
import com.weldalia.monitor.product.ProductRepository
import com.weldalia.monitor.stubs.StandInBand
import com.weldalia.monitor.testApp
import com.weldalia.monitor.ui.components.StrokeGauge
import java.time.LocalDateTime
import kotlin.math.cos
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ShellUiTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val strings = ChineseStrings
    private val band = StandInBand()

    @After
    fun tearDown() = band.shutdown()

    @Test
    fun appOpensOnItsShellInChinese() {
        bindWithoutAsking(band)
        // No Bluetooth grant and no connect tap, so the badge stays on the disconnected text and
        // the dashboard on its waiting placeholder.
        launchApp()
        listOf(strings.appName, strings.tabDashboard, strings.tabHistory, strings.tabAnalysis, strings.tabSettings, strings.connectionBadgeDisconnected, strings.waitingForStrokeData)
            .forEach { rule.assertShown(it) }
    }

    @Test
    fun strokeFromTheBandShowsOnTheDashboardAndInHistoryUntilCleared() {
        grantBluetooth()
        bindWithoutAsking(band)
        launchApp()
        rule.clickText(strings.connectActionConnectBand)
        // The connect button's label turning into the disconnect action marks the link as up.
        rule.waitForText(strings.connectActionDisconnect)
        rule.assertShown(strings.connectionBadgeConnected)
        band.stroke(biasDeg = -2f, speedMps = 3.1f)
        // Waiting for the placeholder to go means the stroke has reached the dashboard; a bias of
        // -2° is expected to read as medium left, and 3.1 m/s to print with two decimals as
        // "3.10".
        rule.waitForNoText(strings.waitingForStrokeData)
        rule.assertShown(strings.biasMediumLeft)
        rule.assertShown("3.10")

        rule.clickText(strings.tabHistory)
        rule.assertShown(strings.strokesRecorded(1))
        // Clearing completes asynchronously, so the empty-history text is awaited before the count
        // is checked at zero.
        rule.clickText(strings.clearHistoryAction)
        rule.waitForText(strings.noStrokesRecordedYet)
        rule.assertShown(strings.strokesRecorded(0))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun lowScoreGaugeArcStartsInTheDangerColour() {
        lateinit var view: View
        launchApp().onActivity {
            // Replaces the app content with a lone gauge at the low value 10, inside
            // LanguageProvider so its strings resolve.
            it.setContent { LanguageProvider { StrokeGauge(value = 10f) } }
            view = it.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        }
        // Lets composition, layout and drawing settle, so the view has a size before the bitmap is
        // made from it.
        rule.waitForIdle()
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The 240dp gauge has its ring 110dp from its centre; 10° past 12 o'clock lies on the arc.
        val dp = view.resources.displayMetrics.density
        val angle = Math.toRadians(10.0)
        // At xxhdpi the density is 3, so the centre is (360, 360) px and the ring radius is 330
        // px; 10° gives x = 360 + 330·sin10° ≈ 417 and y = 360 − 330·cos10° ≈ 35.
        val pixel = bitmap.getPixel((120 * dp + 110 * dp * sin(angle)).toInt(), (120 * dp - 110 * dp * cos(angle)).toInt())
        // Checks only for a reddish hue (red above 150, blue below 100) and prints the pixel in
        // hex on failure.
        assertTrue("pixel ${Integer.toHexString(pixel)}", Color.red(pixel) > 150 && Color.blue(pixel) < 100)
    }

    @Test
    fun strokeCurveAxisTicksStayInsideTheirRange() {
        // buildAxisTicks is a private top-level function compiled as a static method of
        // StrokeProfileChartsKt, so it is reached by reflection and invoked with a null receiver.
        val buildAxisTicks = Class.forName("com.weldalia.monitor.ui.components.StrokeProfileChartsKt")
            .getDeclaredMethod("buildAxisTicks", Float::class.java, Float::class.java, Int::class.java)
            .apply { isAccessible = true }
        // Values 2..12 pad to 0.8..13.2, which steps by 5: 0 and 15 lie outside it.
        assertEquals(listOf(5f, 10f), buildAxisTicks.invoke(null, 0.8f, 13.2f, 4))
    }

    @Test
    fun analysisShowsStatisticsForTheChosenRange() {
        bindWithoutAsking(band)
        val now = LocalDateTime.now()
        // Five strokes aged 0, 1, 2, 12 and 13 days, with straightness 70, 75, 80, 85 and 90, are
        // saved before launch.
        ProductRepository(testApp).saveStrokeHistory(
            listOf(0L, 1L, 2L, 12L, 13L).mapIndexed { index, daysAgo ->
                StrokeData(
                    id = index.toLong(), straightness = 70f + index * 5, biasX = 0f, biasY = 1f, biasScore = 0f,
                    biasClass = BiasClass.STRAIGHT, direction = BiasDirection.CENTER, speed = 2.5f, acceleration = 6f,
                    timestamp = now.minusDays(daysAgo), protocolVersion = 7,
                )
            },
        )
        launchApp()
        rule.clickText(strings.tabAnalysis)
        rule.assertShown(strings.analysisSelectionSummary(5, strings.rangeRecentDesc))
        rule.assertShown(strings.statsSummaryTitle)
        // The recent range takes all five strokes: (70+75+80+85+90)/5 = 80.0%.
        rule.assertShown("80.0%")
        rule.clickText(strings.rangeShortTerm)
        rule.assertShown(strings.analysisSelectionSummary(3, strings.rangeShortTermDesc))
        // The short-term range keeps the three strokes aged 0 to 2 days: (70+75+80)/3 = 75.0%.
        rule.assertShown("75.0%")
        rule.assertShown(strings.suggestionTitle)
    }
}

package com.weldalia.monitor.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.weldalia.monitor.data.BiasClass
import com.weldalia.monitor.data.BiasDirection
import com.weldalia.monitor.data.StrokeData
import com.weldalia.monitor.grantBluetooth
import com.weldalia.monitor.i18n.ChineseStrings
import com.weldalia.monitor.product.ProductRepository
import com.weldalia.monitor.stubs.StandInBand
import com.weldalia.monitor.testApp
import java.time.LocalDateTime
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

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
        rule.waitForText(strings.connectActionDisconnect)
        rule.assertShown(strings.connectionBadgeConnected)
        band.stroke(biasDeg = -2f, speedMps = 3.1f)
        rule.waitForNoText(strings.waitingForStrokeData)
        rule.assertShown(strings.biasMediumLeft)
        rule.assertShown("3.10")

        rule.clickText(strings.tabHistory)
        rule.assertShown(strings.strokesRecorded(1))
        rule.clickText(strings.clearHistoryAction)
        rule.waitForText(strings.noStrokesRecordedYet)
        rule.assertShown(strings.strokesRecorded(0))
    }

    @Test
    fun analysisShowsStatisticsForTheChosenRange() {
        bindWithoutAsking(band)
        val now = LocalDateTime.now()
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
        rule.assertShown("80.0%")
        rule.clickText(strings.rangeShortTerm)
        rule.assertShown(strings.analysisSelectionSummary(3, strings.rangeShortTermDesc))
        rule.assertShown("75.0%")
        rule.assertShown(strings.suggestionTitle)
    }
}

/*
 * Checks AnalysisEngine against small hand-built stroke lists whose expected figures can be worked
 * out by hand. The first test covers the statistics, which are taken in timestamp order rather
 * than list order. The second covers the suggestion text in English and Chinese.
 */
package com.weldalia.monitor.analysis

import com.weldalia.monitor.data.BiasClass
import com.weldalia.monitor.data.BiasDirection
import com.weldalia.monitor.data.StrokeData
import com.weldalia.monitor.i18n.Language
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AnalysisEngineTest {
    private val start = LocalDateTime.of(2026, 12, 1, 10, 0)

    /**
     * The minute gives both the id and the time offset. biasX is -1 only for LEFT strokes, so the
     * average biasX equals minus the share of LEFT strokes.
     */
    private fun stroke(minute: Long, straightness: Float, speed: Float, direction: BiasDirection) = StrokeData(
        id = minute, straightness = straightness, biasX = if (direction == BiasDirection.LEFT) -1f else 0f,
        biasY = 0f, biasScore = 0f, biasClass = BiasClass.STRAIGHT, direction = direction,
        speed = speed, acceleration = 5f, timestamp = start.plusMinutes(minute),
    )

    @Test
    fun statisticsFollowTheStrokesInTimeOrder() {
        assertNull(AnalysisEngine.computeStatistics(emptyList()))
        // The minute-5 stroke is listed first, so any result that depends on order shows whether
        // the engine sorts by timestamp.
        val strokes = listOf(
            stroke(5, 96f, 3.6f, BiasDirection.CENTER),
            stroke(0, 70f, 1.4f, BiasDirection.LEFT),
            stroke(1, 72f, 2.0f, BiasDirection.LEFT),
            stroke(2, 80f, 2.6f, BiasDirection.CENTER),
            stroke(3, 86f, 3.1f, BiasDirection.RIGHT),
            stroke(4, 92f, 3.4f, BiasDirection.CENTER),
        )
        val stats = AnalysisEngine.computeStatistics(strokes)!!
        assertEquals(6, stats.totalStrokes)
        // 496 / 6 is about 82.667, and the tolerance only admits 82.7, so the average is expected
        // rounded to one decimal.
        assertEquals(82.7f, stats.avgStraightness, 1e-3f)
        assertEquals(96f to 70f, stats.maxStraightness to stats.minStraightness)
        // Three CENTER strokes (minutes 2, 4, 5) out of 6 give 50%.
        assertEquals(50f, stats.centerRate, 1e-3f)
        // CENTER occurs three times yet isn't chosen, so only LEFT (2) and RIGHT (1) compete for
        // the most common bias.
        assertEquals(BiasDirection.LEFT, stats.mostCommonBias)
        // First third (70, 72) against last third (92, 96).
        assertEquals(23f, stats.improvementRate, 1e-3f)
        assertEquals(mapOf("S" to 1, "A+" to 1, "A" to 1, "B+" to 1, "C+" to 2), stats.gradeDistribution)
        // 2.0 lands in "2.0-2.5", so lower bounds are inclusive. Buckets with no strokes are left
        // out of the map.
        assertEquals(mapOf("<1.5" to 1, "2.0-2.5" to 1, "2.5-3.0" to 1, "3.0-3.5" to 2, "3.5+" to 1), stats.speedBuckets)
        // 71 is the mean of the first two strokes in time order.
        assertEquals(0 to 71f, stats.straightnessTrend.first())
        // −2 / 6 rounded to two decimals.
        assertEquals(-0.33f, stats.avgBiasX, 1e-3f)
    }

    @Test
    fun suggestionsFollowTheLanguageAndTheFigures() {
        val stats = AnalysisEngine.computeStatistics(
            listOf(stroke(0, 70f, 1.4f, BiasDirection.LEFT), stroke(1, 72f, 2.0f, BiasDirection.LEFT), stroke(2, 96f, 3.6f, BiasDirection.CENTER))
        )!!
        val english = AnalysisEngine.generateSuggestions(stats, Language.ENGLISH)
        assertTrue(english.startsWith("Overall assessment: across 3 selected strokes"))
        assertTrue("leftward" in english && "67% of strokes" in english)
        // The first third is 70 and the last third is 96, so the gain is 26.0.
        assertTrue("Trend: straightness improved by about 26.0" in english)
        // (1.4 + 2.0 + 3.6) / 3 = 2.33.
        assertTrue("average cueing speed is 2.33 m/s" in english)
        val chinese = AnalysisEngine.generateSuggestions(stats, Language.CHINESE)
        assertTrue(chinese.startsWith("综合评估") && "左偏" in chinese)
        // A single CENTER stroke gives a 100% centered rate.
        val centered = AnalysisEngine.computeStatistics(listOf(stroke(0, 91f, 2f, BiasDirection.CENTER)))!!
        assertTrue("centered rate is 100%" in AnalysisEngine.generateSuggestions(centered, Language.ENGLISH))
    }
}

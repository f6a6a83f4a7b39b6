/*
 * Turns a list of stroke records into summary statistics and then into a plain-text coaching
 * report in Chinese or English. computeStatistics must run first. It sorts strokes by timestamp
 * and derives averages, spread, direction counts, a first-versus-last-third trend, grade and speed
 * histograms and a moving average. It rounds them into a StrokeStatistics. generateSuggestions
 * reads only that result and builds the report from threshold checks, one paragraph per finding,
 * joined by blank lines. The object holds no state between calls.
 */
package com.weldalia.monitor.analysis

import com.weldalia.monitor.data.BiasDirection
import com.weldalia.monitor.data.StrokeData
import com.weldalia.monitor.i18n.Language
import java.util.Locale
import kotlin.math.abs
import kotlin.math.sqrt
import kotlin.math.roundToInt

object AnalysisEngine {
    /**
     * Returns null for an empty list, so every later average and division sees at least one
     * stroke. Sorting by timestamp affects only the trend and moving-average results; the other
     * aggregates do not depend on order.
     */
    fun computeStatistics(strokes: List<StrokeData>): StrokeStatistics? {
        if (strokes.isEmpty()) return null
        val sorted = strokes.sortedBy { it.timestamp }

        val scores = sorted.map { it.straightness }
        val avgStraightness = scores.average().toFloat()
        val maxStraightness = scores.maxOrNull() ?: 0f
        val minStraightness = scores.minOrNull() ?: 0f
        // This is the population variance, dividing by n through average(). It uses the unrounded
        // mean.
        val variance = scores.map { (it - avgStraightness) * (it - avgStraightness) }.average().toFloat()
        val stdDev = sqrt(variance)

        val speeds = sorted.map { it.speed }
        val avgSpeed = speeds.average().toFloat()
        val maxSpeed = speeds.maxOrNull() ?: 0f
        val minSpeed = speeds.minOrNull() ?: 0f

        val accels = sorted.map { it.acceleration }
        val avgAccel = accels.average().toFloat()

        val dirCounts = sorted.groupBy { it.direction }.mapValues { it.value.size }
        // Percentage of strokes marked CENTER, for example 6 of 20 gives 30.
        val centerRate = (dirCounts[BiasDirection.CENTER] ?: 0).toFloat() / sorted.size * 100f
        // Picks the most frequent non-center direction even when CENTER dominates, so 18 centered
        // and 2 left gives LEFT. It falls back to CENTER only when every stroke is centered. On a
        // tie, maxByOrNull keeps the first maximum in map order, which follows the first
        // appearance in the sorted strokes.
        val mostCommonBias = dirCounts.filterKeys { it != BiasDirection.CENTER }
            .maxByOrNull { it.value }?.key ?: BiasDirection.CENTER
        val avgBiasAngle = sorted.map { it.biasX }.average().toFloat()

        // Compare the first and last third of the session to estimate the trend
        val windowSize = (sorted.size / 3).coerceAtLeast(1)
        val firstThird = sorted.take(windowSize)
        val lastThird = sorted.takeLast(windowSize)
        val firstScore = firstThird.map { it.straightness }.average().toFloat()
        val lastScore = lastThird.map { it.straightness }.average().toFloat()
        // A positive value means the later strokes are straighter than the earlier ones, in
        // percentage points.
        val improvement = lastScore - firstScore

        // Only grades that actually occur get a key, so readers must default missing grades to 0.
        val gradeDistribution = sorted.map { scoreGrade(it.straightness) }
            .groupingBy { it }.eachCount()

        val speedDistribution = mutableMapOf<String, Int>()
        for (s in sorted) {
            // Each bucket includes its lower bound, so a speed of exactly 2.0 lands in "2.0-2.5".
            // Map order follows the first occurrence, not the bucket order.
            val bucket = when {
                s.speed < 1.5f -> "<1.5"
                s.speed < 2.0f -> "1.5-2.0"
                s.speed < 2.5f -> "2.0-2.5"
                s.speed < 3.0f -> "2.5-3.0"
                s.speed < 3.5f -> "3.0-3.5"
                else -> "3.5+"
            }
            speedDistribution[bucket] = (speedDistribution[bucket] ?: 0) + 1
        }

        // Centered moving average of straightness, clipped at both ends of the list
        val movingWindow = (sorted.size / 20).coerceIn(3, 15)
        val movingAvg = mutableListOf<Pair<Int, Float>>()
        for (i in sorted.indices) {
            val start = (i - movingWindow / 2).coerceAtLeast(0)
            val end = (i + movingWindow / 2).coerceAtMost(sorted.lastIndex)
            // subList's end is exclusive, hence end + 1. The Int in each pair is the position in
            // time order, not a timestamp.
            movingAvg.add(i to round1(sorted.subList(start, end + 1).map { it.straightness }.average().toFloat()))
        }

        // Scores and rates are rounded to one decimal and speeds and bias to two. Counts and
        // distributions stay exact.
        return StrokeStatistics(
            totalStrokes = sorted.size, avgStraightness = round1(avgStraightness),
            maxStraightness = round1(maxStraightness), minStraightness = round1(minStraightness),
            stdDevStraightness = round1(stdDev), avgSpeed = round2(avgSpeed),
            maxSpeed = round2(maxSpeed), minSpeed = round2(minSpeed),
            avgAcceleration = round2(avgAccel), centerRate = round1(centerRate),
            directionCounts = dirCounts, mostCommonBias = mostCommonBias,
            avgBiasX = round2(avgBiasAngle), improvementRate = round1(improvement),
            gradeDistribution = gradeDistribution, speedBuckets = speedDistribution,
            straightnessTrend = movingAvg
        )
    }

    /**
     * The when is exhaustive over Language, so a new language needs its own branch here.
     */
    fun generateSuggestions(stats: StrokeStatistics, language: Language): String = when (language) {
        Language.CHINESE -> chineseSuggestions(stats)
        Language.ENGLISH -> englishSuggestions(stats)
    }

    private fun chineseSuggestions(stats: StrokeStatistics): String {
        val sections = mutableListOf<String>()
        // Compares the already-rounded average, so 89.96 rounds to 90.0 and rates as the top
        // level.
        val level = when {
            stats.avgStraightness >= 90f -> "优秀"
            stats.avgStraightness >= 80f -> "良好"
            stats.avgStraightness >= 70f -> "中等"
            else -> "仍需提升"
        }
        sections.add("综合评估：在所选的 ${stats.totalStrokes} 次出杆中，平均直线度为 ${stats.avgStraightness}%，整体表现为$level。")

        // Changes within ±2 points, including exactly 2, count as stable.
        if (stats.improvementRate > 2f) {
            sections.add("变化趋势：近期直线度提升了约 ${stats.improvementRate} 个百分点，当前训练节奏是有效的。建议继续保持同样的出杆节奏与训练频率。")
        } else if (stats.improvementRate < -2f) {
            sections.add("变化趋势：近期直线度下降了约 ${abs(stats.improvementRate)} 个百分点。建议检查疲劳、站位、握杆松紧和出杆节奏是否发生变化。")
        } else {
            sections.add("变化趋势：近期表现基本稳定。若希望继续提升，建议增加针对性的直球与长台出杆练习。")
        }

        // A standard deviation from 5 to 10 inclusive adds no consistency paragraph at all.
        if (stats.stdDevStraightness > 10f) {
            sections.add("稳定性：标准差为 ${stats.stdDevStraightness}，说明单杆表现波动较大。建议每次训练前增加慢速空杆热身，先建立稳定的出杆路径。")
        } else if (stats.stdDevStraightness < 5f) {
            sections.add("稳定性：标准差仅为 ${stats.stdDevStraightness}，说明出杆一致性较好。可以在保持稳定的前提下逐步提升速度或难度。")
        }

        // For statistics from computeStatistics, CENTER here means every stroke was centered, so
        // the rate shown is 100.
        if (stats.mostCommonBias == BiasDirection.CENTER) {
            sections.add("出杆偏移分析：居中率为 ${stats.centerRate.roundToInt()}%，说明出杆路径控制较稳定。请继续保持。")
        } else {
            val biasCount = stats.directionCounts[stats.mostCommonBias] ?: 0
            // The share of the dominant bias, for example 7 of 20 gives 35.
            val biasRate = (biasCount.toFloat() / stats.totalStrokes * 100).roundToInt()
            sections.add("出杆偏移分析：最常见的偏移方向为${chineseDirection(stats.mostCommonBias)}，占比约 $biasRate%。")
            val tip = when (stats.mostCommonBias) {
                BiasDirection.LEFT -> "训练建议：左偏通常与身体轴线偏移、站位不正或出杆时向左带杆有关。建议加强直球站位和中线出杆练习。"
                BiasDirection.RIGHT -> "训练建议：右偏通常与肘部外张或手腕旋转有关。建议用贴墙出杆或窄通道练习约束杆路。"
                BiasDirection.UP -> "训练建议：上偏多与抬头、抬肘或出杆后抬杆有关。建议击球后保持低头定杆，确认延伸方向。"
                BiasDirection.DOWN -> "训练建议：下偏多与压腕、握杆点过前或出杆轨迹下沉有关。建议检查握杆位置与前臂垂直状态。"
                else -> ""
            }
            sections.add(tip)
        }

        if (stats.avgSpeed > 3.0f) {
            sections.add("速度分析：平均出杆速度为 ${formatSpeed(stats.avgSpeed)} m/s，偏快。训练时建议优先保证直线度，再逐步增加力量。")
        } else if (stats.avgSpeed < 1.5f) {
            sections.add("速度分析：平均出杆速度为 ${formatSpeed(stats.avgSpeed)} m/s，偏慢。可尝试在保持杆路稳定的前提下增加送杆与跟进。")
        } else {
            sections.add("速度分析：平均出杆速度为 ${formatSpeed(stats.avgSpeed)} m/s，位于较合理区间。重点保持速度与杆路的一致性。")
        }

        // "A or above" means grades S, A+ and A, which is a raw score of at least 85. For example,
        // 12 of 20 such strokes gives 60 and reaches the higher-level message.
        val highGradeCount = listOf("S", "A+", "A").sumOf { stats.gradeDistribution[it] ?: 0 }
        val highGradePct = (highGradeCount.toFloat() / stats.totalStrokes * 100).roundToInt()
        if (highGradePct >= 60) {
            sections.add("等级分布：A 级及以上占比为 $highGradePct%，高质量出杆比例较高。可加入更高难度的直球和长台项目。")
        } else {
            sections.add("等级分布：A 级及以上占比为 $highGradePct%。建议继续强化基础直球、节奏控制与站位稳定性。")
        }

        return sections.joinToString("\n\n")
    }

    /**
     * Uses the same thresholds and paragraph order as the Chinese report, so changing one usually
     * means changing both.
     */
    private fun englishSuggestions(stats: StrokeStatistics): String {
        val sections = mutableListOf<String>()
        val level = when {
            stats.avgStraightness >= 90f -> "excellent"
            stats.avgStraightness >= 80f -> "good"
            stats.avgStraightness >= 70f -> "fair"
            else -> "still needs work"
        }
        sections.add("Overall assessment: across ${stats.totalStrokes} selected strokes, your average straightness is ${stats.avgStraightness}%, which is $level.")

        if (stats.improvementRate > 2f) {
            sections.add("Trend: straightness improved by about ${stats.improvementRate} percentage points. Your current practice rhythm is working and is worth maintaining.")
        } else if (stats.improvementRate < -2f) {
            sections.add("Trend: straightness dropped by about ${abs(stats.improvementRate)} percentage points. Check for fatigue, stance drift, grip tension, or changes in cue delivery rhythm.")
        } else {
            sections.add("Trend: recent performance is stable. To move higher, add focused straight-shot and long-pot cueing drills.")
        }

        if (stats.stdDevStraightness > 10f) {
            sections.add("Consistency: standard deviation is ${stats.stdDevStraightness}, which shows large stroke-to-stroke variation. Add slow warm-up cueing strokes before practice to stabilize the delivery path.")
        } else if (stats.stdDevStraightness < 5f) {
            sections.add("Consistency: standard deviation is only ${stats.stdDevStraightness}, showing strong repeatability. You can start increasing pace or shot difficulty without sacrificing structure.")
        }

        if (stats.mostCommonBias == BiasDirection.CENTER) {
            sections.add("Bias analysis: your centered rate is ${stats.centerRate.roundToInt()}%, which shows solid cue-line control.")
        } else {
            val biasCount = stats.directionCounts[stats.mostCommonBias] ?: 0
            val biasRate = (biasCount.toFloat() / stats.totalStrokes * 100).roundToInt()
            sections.add("Bias analysis: the most common cueing bias is ${englishDirection(stats.mostCommonBias)}, appearing in about $biasRate% of strokes.")
            val tip = when (stats.mostCommonBias) {
                BiasDirection.LEFT -> "Training focus: leftward bias often comes from body-line drift or an off-center setup. Use long straight shots to rebuild cue-body alignment."
                BiasDirection.RIGHT -> "Training focus: rightward bias often relates to elbow flare or setup drift. Narrow-channel or wall drills can help keep the cue on line."
                BiasDirection.UP -> "Training focus: upward bias often comes from lifting the head, elbow, or cue through delivery. Stay down after contact and watch the cue finish."
                BiasDirection.DOWN -> "Training focus: downward bias often comes from wrist drop, grip position, or a sinking cue path. Recheck forearm alignment and grip point."
                else -> ""
            }
            sections.add(tip)
        }

        if (stats.avgSpeed > 3.0f) {
            sections.add("Speed analysis: average cueing speed is ${formatSpeed(stats.avgSpeed)} m/s, which is on the fast side. Prioritize line and timing before adding more speed.")
        } else if (stats.avgSpeed < 1.5f) {
            sections.add("Speed analysis: average cueing speed is ${formatSpeed(stats.avgSpeed)} m/s, which is on the slow side. Add a little more follow-through while keeping the cue path quiet.")
        } else {
            sections.add("Speed analysis: average cueing speed is ${formatSpeed(stats.avgSpeed)} m/s, which is in a practical training range. Keep the same speed control from stroke to stroke.")
        }

        val highGradeCount = listOf("S", "A+", "A").sumOf { stats.gradeDistribution[it] ?: 0 }
        val highGradePct = (highGradeCount.toFloat() / stats.totalStrokes * 100).roundToInt()
        if (highGradePct >= 60) {
            sections.add("Grade distribution: A-grade or above accounts for $highGradePct% of strokes. You can start challenging yourself with tougher long-range cueing drills.")
        } else {
            sections.add("Grade distribution: A-grade or above accounts for $highGradePct% of strokes. Keep reinforcing straight-shot fundamentals, rhythm, and stance stability.")
        }

        return sections.joinToString("\n\n")
    }

    /**
     * CENTER needs a label only to keep the when exhaustive; the bias paragraph calls this only
     * for non-center directions.
     */
    private fun chineseDirection(direction: BiasDirection): String = when (direction) {
        BiasDirection.LEFT -> "左偏"
        BiasDirection.RIGHT -> "右偏"
        BiasDirection.UP -> "上偏"
        BiasDirection.DOWN -> "下偏"
        BiasDirection.CENTER -> "居中"
    }

    private fun englishDirection(direction: BiasDirection): String = when (direction) {
        BiasDirection.LEFT -> "leftward"
        BiasDirection.RIGHT -> "rightward"
        BiasDirection.UP -> "upward"
        BiasDirection.DOWN -> "downward"
        BiasDirection.CENTER -> "centered"
    }
    /**
     * Each threshold is an inclusive lower bound applied to the raw, unrounded score, so 89.99
     * grades as A, not A+.
     */
    private fun scoreGrade(score: Float): String = when {
        score >= 95 -> "S"
        score >= 90 -> "A+"
        score >= 85 -> "A"
        score >= 80 -> "B+"
        score >= 75 -> "B"
        score >= 70 -> "C+"
        score >= 60 -> "C"
        else -> "D"
    }
    /**
     * roundToInt rounds half up, so 87.46 becomes 874.6, then 875, then 87.5, and 87.45 becomes
     * 87.5 as well.
     */
    private fun round1(v: Float) = (v * 10).roundToInt() / 10f
    private fun round2(v: Float) = (v * 100).roundToInt() / 100f
    /**
     * Locale.US forces a '.' decimal separator whatever the device locale, so 2.5 prints as
     * "2.50".
     */
    private fun formatSpeed(v: Float) = String.format(Locale.US, "%.2f", v)
}

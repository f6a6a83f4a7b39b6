/*
 * Builds a deterministic list of synthetic stroke records spread over the last 31 days, with
 * accuracy, bias, rotation, speed and acceleration improving as days approach today. Each day gets
 * zero, one or two sessions of up to 15 strokes, and a shared counter caps the total at 200.
 * Gaussian noise comes from a private Box-Muller extension on the seeded generator. The result is
 * sorted by timestamp.
 */
package com.weldalia.monitor.data

import java.time.LocalDateTime
import kotlin.random.Random

object TestDataGenerator {

    /** Generates up to 200 test strokes with life-like bias, rotation, speed, pauses, and multi-stroke sessions. */
    fun generateTestData(): List<StrokeData> {
        val now = LocalDateTime.now()
        val totalStrokes = 200
        val list = mutableListOf<StrokeData>()
        // The fixed seed repeats the same random sequence on every run, so only the clock-based
        // times change.
        val rng = Random(42)
        var globalIndex = 0
        for (dayIndex in 30 downTo 0) {
            if (globalIndex >= totalStrokes) break
            // These are two separate draws: about 15% of days get no session, 51% get one and 34%
            // get two.
            val strokesInSession = when {
                rng.nextFloat() < 0.15f -> 0
                rng.nextFloat() < 0.6f -> 1
                else -> 2
            }
            for (sessionSlot in 0 until strokesInSession) {
                if (globalIndex >= totalStrokes) break
                // This yields 5 to 15 strokes, trimmed so the total never passes 200.
                val sessionSize = rng.nextInt(5, 16).coerceAtMost(totalStrokes - globalIndex)
                // Progress is 0 thirty days ago and 1 today; at day 15 it gives base accuracy 72.5
                // and streak probability 0.14.
                val progress = 1f - (dayIndex.toFloat() / 30f)
                val baseAccuracy = 63f + progress * 19f
                val goodStreakProb = 0.20f - progress * 0.12f
                val isGoodStreak = rng.nextFloat() < goodStreakProb
                val accuracyOffset = if (isGoodStreak) -12f else 0f
                val sessionHour = when (sessionSlot) {
                    0 -> rng.nextInt(9, 15)
                    else -> rng.nextInt(16, 22)
                }
                val sessionMinute = rng.nextInt(0, 60)
                val slightLeftBiasMean = 0.35f - progress * 0.25f
                val rotationMean = -0.10f + progress * 0.05f
                for (i in 0 until sessionSize) {
                    // Later strokes lose up to 3 points, so the tenth of ten loses 2.7.
                    val positionInSession = i.toFloat() / sessionSize
                    val fatigueOffset = positionInSession * 3f
                    val noise = rng.nextGaussian().toFloat() * 8f
                    val accuracy = (baseAccuracy + accuracyOffset - fatigueOffset + noise).coerceIn(42f, 99f)
                    val biasNoise = rng.nextGaussian().toFloat() * 0.35f
                    // Scores and angles are truncated to two decimals, speeds and accuracy to one
                    val biasDeg = ((slightLeftBiasMean + biasNoise).coerceIn(-1f, 1f) * 100).toInt() / 100f
                    val biasClass = biasClassFromScore(biasDeg)
                    val biasDirection = biasDirectionFromClass(biasClass)
                    val rotationDeg = ((rotationMean + rng.nextGaussian().toFloat() * 0.3f).coerceIn(-1f, 1f) * 100).toInt() / 100f
                    val maxAccelMps2 = ((1.5f + progress * 0.8f + rng.nextGaussian().toFloat() * 0.5f).coerceIn(0.8f, 4.5f) * 10).toInt() / 10f
                    val maxSpeedMps = ((3.0f + progress * 1.0f + rng.nextGaussian().toFloat() * 1.0f).coerceIn(1.5f, 7.5f) * 10).toInt() / 10f
                    val baseTs = now.minusDays(dayIndex.toLong())
                        .withHour(sessionHour)
                        .withMinute(sessionMinute)
                        .withSecond(rng.nextInt(0, 60))
                    // A fresh 1 to 3 draw per stroke means offsets can go backwards, and the final
                    // sort fixes the order.
                    val timestamp = baseTs.plusMinutes((i * rng.nextInt(1, 4)).toLong())
                    // The added second per global index keeps values from one day distinct.
                    val phoneTime = System.currentTimeMillis() - (dayIndex.toLong() * 24 * 60 * 60 * 1000)
                    list.add(
                        StrokeData(
                            phoneTime + globalIndex * 1000L,
                            (accuracy * 10).toInt() / 10f,
                            biasDeg,
                            rotationDeg,
                            biasDeg,
                            biasClass,
                            biasDirection,
                            maxSpeedMps,
                            maxAccelMps2,
                            timestamp = timestamp
                        )
                    )
                    globalIndex++
                }
            }
        }
        return list.sortedBy { it.timestamp }
    }

    /** Box-Muller transform for normal distribution. */
    private fun Random.nextGaussian(): Double {
        // Clamping avoids ln(0) and limits results to about ±4.29.
        val u1 = nextDouble().coerceIn(0.0001, 0.9999)
        val u2 = nextDouble()
        return kotlin.math.sqrt(-2.0 * kotlin.math.ln(u1)) * kotlin.math.cos(2.0 * kotlin.math.PI * u2)
    }
}

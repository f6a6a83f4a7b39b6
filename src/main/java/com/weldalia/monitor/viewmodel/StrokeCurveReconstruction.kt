/*
 * Fills in flat speed or acceleration curves of a stroke profile by searching telemetry for the
 * stretch of world XY acceleration that best fits the stroke, then integrating it into speed.
 * withTelemetryMotionFallback checks needsMotionFallback, calls reconstructMotionCurves and keeps
 * any original curve that already varies. The search slides a fixed-length window whose end lies
 * 80 to 360 samples before the stroke's sample index and forward-fills gaps. Each window is scored
 * against the summary peak acceleration and final speed, its edge values and its gap fraction, and
 * the lowest score wins.
 */
package com.weldalia.monitor.viewmodel

import com.weldalia.monitor.data.StrokeProfile
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

object StrokeCurveReconstruction {
    fun withTelemetryMotionFallback(
        profile: StrokeProfile,
        telemetrySamples: List<TelemetryCurveSample>,
        strokeSampleIndex: Long,
        durationMs: Int,
        summarySpeedMps: Float? = null,
        summaryPeakAccelerationMps2: Float? = null,
        sampleRateHz: Float = DefaultSampleRateHz
    ): StrokeProfile {
        // Returns the same instance when both curves already vary, so no telemetry work runs.
        if (!needsMotionFallback(profile)) return profile

        // A null result, meaning no usable input or no acceptable window, leaves the profile
        // unchanged.
        val reconstructed = reconstructMotionCurves(
            telemetrySamples = telemetrySamples,
            strokeSampleIndex = strokeSampleIndex,
            durationMs = durationMs,
            summarySpeedMps = summarySpeedMps,
            summaryPeakAccelerationMps2 = summaryPeakAccelerationMps2,
            sampleRateHz = sampleRateHz
        ) ?: return profile

        // Only a flat curve is replaced; a varying original curve is kept even when the other one
        // is reconstructed.
        return profile.copy(
            speedCurveMps = profile.speedCurveMps.takeIf { hasMeaningfulVariation(it) }
                ?: reconstructed.speedCurveMps,
            accelerationCurveMps2 = profile.accelerationCurveMps2.takeIf { hasMeaningfulVariation(it) }
                ?: reconstructed.accelerationCurveMps2
        )
    }

    fun needsMotionFallback(profile: StrokeProfile): Boolean {
        return !hasMeaningfulVariation(profile.speedCurveMps) ||
            !hasMeaningfulVariation(profile.accelerationCurveMps2)
    }

    private fun reconstructMotionCurves(
        telemetrySamples: List<TelemetryCurveSample>,
        strokeSampleIndex: Long,
        durationMs: Int,
        summarySpeedMps: Float?,
        summaryPeakAccelerationMps2: Float?,
        sampleRateHz: Float
    ): StrokeProfile? {
        // The stroke index, sample rate and duration must all be positive, or no window length or
        // position can be derived.
        if (telemetrySamples.isEmpty() || strokeSampleIndex <= 0L || sampleRateHz <= 0f || durationMs <= 0) {
            return null
        }

        // Window length in samples; for example, 400 ms at 200 Hz gives 80, and very short
        // durations still give at least 1.
        val sampleCount = ((durationMs / 1000f) * sampleRateHz).roundToInt().coerceAtLeast(1)
        val sourceByIndex = LinkedHashMap<Long, Float>(telemetrySamples.size)
        // Non-positive indices are dropped. Null, NaN or infinite accelerations become 0 and
        // negatives are clamped to 0. A later sample with the same index overwrites an earlier
        // one.
        telemetrySamples.forEach { sample ->
            if (sample.sampleIndex > 0L) {
                sourceByIndex[sample.sampleIndex] = sample.worldAxyMps2
                    ?.takeIf { it.isFinite() }
                    ?.coerceAtLeast(0f)
                    ?: 0f
            }
        }
        if (sourceByIndex.isEmpty()) return null

        val maxCandidateEndIndex = strokeSampleIndex
        // The earliest end index lies 360 samples before the stroke, but never below sampleCount,
        // which keeps every window start at index 1 or later.
        val minCandidateEndIndex = (maxCandidateEndIndex - SearchMaxLagSamples).coerceAtLeast(sampleCount.toLong())
        // The latest end index lies 80 samples before the stroke and collapses to the earliest if
        // it falls below it; for example, stroke 1000 with sampleCount 80 scans ends 640 through
        // 920, which is 281 windows.
        val candidateStartIndex = (maxCandidateEndIndex - SearchMinLagSamples).coerceAtLeast(minCandidateEndIndex)
        // Allows up to 12% of the window to be gaps, and always at least 1; an 80-sample window
        // tolerates 10.
        val maxMissingSamples = max(1, (sampleCount * MaxMissingFraction).roundToInt())
        val dt = 1f / sampleRateHz

        var best: Pair<List<Float>, List<Float>>? = null
        var bestScore = Float.POSITIVE_INFINITY

        // Slide a window of sampleCount samples over the candidate end indices and keep the lowest-scoring one
        var endIndex = minCandidateEndIndex
        while (endIndex <= candidateStartIndex) {
            val startIndex = endIndex - sampleCount + 1L
            val window = ArrayList<Float>(sampleCount)
            var missing = 0
            // Gaps repeat the last seen value, so a gap at the very start of a window is filled
            // with 0.
            var lastKnown = 0f
            for (sourceIndex in startIndex..endIndex) {
                val value = sourceByIndex[sourceIndex]
                if (value == null) {
                    missing++
                    window += lastKnown
                } else {
                    window += value
                    lastKnown = value
                }
            }
            // A window with too many gaps, or with no acceleration above the threshold, is never
            // scored.
            if (missing <= maxMissingSamples) {
                val maxAcceleration = window.maxOrNull() ?: 0f
                if (maxAcceleration > AccelerationMovementThreshold) {
                    val speed = integrateAccelerationToSpeed(window, dt)
                    val endSpeed = speed.lastOrNull() ?: 0f
                    val edgePenalty = normalizedEdgePenalty(window, maxAcceleration)
                    // Lower is better. Penalties grow with deviation from the summary peak
                    // acceleration and final speed, with high values at both edges and with the
                    // gap fraction, while a larger peak and a larger final speed subtract from the
                    // score.
                    val candidateScore =
                        WeightSummaryAccelerationError * normalizedSummaryPenalty(
                            observed = maxAcceleration,
                            expected = summaryPeakAccelerationMps2,
                            minimumScale = AccelerationPenaltyScaleFloor
                        ) +
                            WeightSummarySpeedError * normalizedSummaryPenalty(
                                observed = endSpeed,
                                expected = summarySpeedMps,
                                minimumScale = SpeedPenaltyScaleFloor
                            ) +
                            WeightEdgeSpeed * edgePenalty +
                            WeightMissingSamples * (missing / sampleCount.toFloat()) -
                            RewardPeakAcceleration * maxAcceleration -
                            RewardFinalSpeed * endSpeed
                    // The strict comparison keeps the earliest window when scores tie.
                    if (candidateScore < bestScore) {
                        bestScore = candidateScore
                        best = window to speed
                    }
                }
            }
            endIndex++
        }

        val currentBest = best ?: return null
        // The result is rejected only if both the acceleration and the speed curves are flat.
        if (!hasMeaningfulVariation(currentBest.first) && !hasMeaningfulVariation(currentBest.second)) {
            return null
        }
        return StrokeProfile(
            accelerationCurveMps2 = currentBest.first,
            speedCurveMps = currentBest.second
        )
    }

    /**
     * Running-sum integration from 0 in which the first sample adds nothing; for example, [1, 2,
     * 3] at dt 0.005 gives [0, 0.01, 0.025].
     */
    private fun integrateAccelerationToSpeed(values: List<Float>, dt: Float): List<Float> {
        if (values.isEmpty()) return emptyList()
        val speed = MutableList(values.size) { 0f }
        var current = 0f
        values.forEachIndexed { index, acceleration ->
            if (index > 0) {
                current += acceleration * dt
            }
            speed[index] = current
        }
        return speed
    }

    /**
     * Gives the relative error against the expected value, with the divisor floored at
     * minimumScale so that small expected values do not inflate it. A null, non-finite or
     * near-zero expected value returns 0, which drops the term; for example, observed 3, expected
     * 4 and floor 0.5 give 0.25.
     */
    private fun normalizedSummaryPenalty(
        observed: Float,
        expected: Float?,
        minimumScale: Float
    ): Float {
        val safeExpected = expected
            ?.takeIf { it.isFinite() && it > AccelerationMovementThreshold }
            ?: return 0f
        return abs(observed - safeExpected) / max(safeExpected, minimumScale)
    }

    /**
     * Adds the first and last samples relative to the peak, floored at 0.5, so windows that start
     * and end near zero score better; for example, edges 0.2 and 0.4 with a peak of 2 give 0.3.
     */
    private fun normalizedEdgePenalty(values: List<Float>, maxValue: Float): Float {
        if (values.isEmpty() || maxValue <= AccelerationMovementThreshold) return 0f
        return (values.first() + values.last()) / max(maxValue, AccelerationPenaltyScaleFloor)
    }

    /**
     * Returns true only when the spread exceeds epsilon; an empty or constant list counts as flat.
     */
    private fun hasMeaningfulVariation(values: List<Float>, epsilon: Float = 0.001f): Boolean {
        if (values.isEmpty()) return false
        val min = values.minOrNull() ?: 0f
        val max = values.maxOrNull() ?: 0f
        return max - min > epsilon
    }

    private const val DefaultSampleRateHz = 200f
    /**
     * Lags are counted in samples: at the default 200 Hz, 80 and 360 mean 0.4 s and 1.8 s before
     * the stroke index.
     */
    private const val SearchMinLagSamples = 80
    private const val SearchMaxLagSamples = 360
    private const val MaxMissingFraction = 0.12f
    private const val AccelerationMovementThreshold = 0.0001f
    private const val AccelerationPenaltyScaleFloor = 0.5f
    private const val SpeedPenaltyScaleFloor = 0.05f
    private const val WeightSummaryAccelerationError = 2.5f
    private const val WeightSummarySpeedError = 2f
    private const val WeightEdgeSpeed = 0.45f
    private const val WeightMissingSamples = 3f
    private const val RewardPeakAcceleration = 0.08f
    private const val RewardFinalSpeed = 0.6f
}

/*
 * Builds a synthetic motion capture in which all randomness comes from one seeded Random, so equal
 * seed, duration and rate give identical output. It fills Gaussian noise on three accelerometer
 * and three gyro axes, with accel z offset by 1000. It then adds half-sine stroke pulses at random
 * gaps, each with a boundary-jittered proposal, and then decoy bursts with their own proposals.
 * Last, it packs both sensors into interleaved shorts.
 */
package com.weldalia.monitor.platform

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random
import org.json.JSONObject

object MockCaptureGenerator {
    fun generate(durationSeconds: Int, sampleRateHz: Int, seed: Int): MockCapture {
        val random = Random(seed)
        val totalSamples = durationSeconds * sampleRateHz
        val accel = FloatArray(totalSamples * 3)
        val gyro = FloatArray(totalSamples * 3)
        // Box-Muller transform for standard normal noise
        fun gaussian(): Double {
            // Keeping u1 away from 0 keeps ln(u1) finite, so the noise magnitude stays bounded
            // near 4.3.
            val u1 = random.nextDouble().coerceIn(0.0001, 0.9999)
            val u2 = random.nextDouble()
            return sqrt(-2.0 * ln(u1)) * cos(2.0 * PI * u2)
        }
        for (sample in 0 until totalSamples) {
            val index = sample * 3
            accel[index] = gaussian().toFloat() * 22f
            accel[index + 1] = gaussian().toFloat() * 22f
            accel[index + 2] = 1000f + gaussian().toFloat() * 22f
            gyro[index] = gaussian().toFloat() * 14f
            gyro[index + 1] = gaussian().toFloat() * 14f
            gyro[index + 2] = gaussian().toFloat() * 14f
        }

        val predictions = mutableListOf<IntervalRecord>()
        // Strokes start no earlier than 3 s; each pass first advances 4 to 9 s, where nextInt's
        // upper bound is exclusive, so at 50 Hz the gap is 200 to 449 samples.
        var cursor = sampleRateHz * 3
        var strokeCount = 0

        while (cursor < totalSamples - sampleRateHz * 2) {
            cursor += random.nextInt(sampleRateHz * 4, sampleRateHz * 9)
            // A stroke is placed only if it starts before the final second.
            if (cursor >= totalSamples - sampleRateHz) break

            val minWidth = (sampleRateHz * 0.24f).roundToInt().coerceAtLeast(1)
            // The width spans 0.24 to 0.48 s, or 12 to 23 samples at 50 Hz. The upper bound is
            // raised to minWidth + 1 so the range is never empty, and at 1 Hz the width is always
            // 1.
            val width = random.nextInt(minWidth, (sampleRateHz * 0.48f).roundToInt().coerceAtLeast(minWidth + 1))
            val start = cursor
            val end = min(totalSamples - 1, cursor + width)
            val forwardPeak = 220f + random.nextFloat() * 200f
            val lateralPeak = listOf(-1f, -0.4f, 0f, 0.4f, 1f)[random.nextInt(5)]

            // Half-sine pulse over the stroke window
            for (sample in start..end) {
                val local = (sample - start).toFloat()
                // Dividing by the window length, end inclusive, keeps phase below 1, so the
                // envelope starts at zero and peaks mid-window.
                val phase = local / (end - start + 1)
                val envelope = sin(PI.toFloat() * phase)
                val index = sample * 3
                accel[index] += envelope * forwardPeak
                // The lateral component is 18 percent of the forward peak, signed and scaled by
                // the chosen lateral factor.
                accel[index + 1] += envelope * forwardPeak * 0.18f * lateralPeak
                gyro[index + 1] += envelope * (260f + random.nextFloat() * 260f)
            }

            // A shift of -4 to 4 samples moves both proposal boundaries off the true pulse and is
            // then clamped into the capture.
            val jitter = random.nextInt(-4, 5)
            predictions += IntervalRecord(
                startSample = (start + jitter).coerceAtLeast(0),
                endSample = (end + jitter).coerceAtMost(totalSamples - 1),
                label = "machine-suggested",
                source = "mock-rule-baseline",
                score = (0.08f * lateralPeak).coerceIn(-0.2f, 0.2f),
                metadataJson = JSONObject()
                    .put("kind", "stroke-proposal")
                    .put("direction", when {
                        // A positive lateral factor maps to LEFT, a negative one to RIGHT, and
                        // zero to STRAIGHT.
                        lateralPeak > 0.2f -> "LEFT"
                        lateralPeak < -0.2f -> "RIGHT"
                        else -> "STRAIGHT"
                    })
                    .put("forward_peak_mg", "%.2f".format(forwardPeak))
                    .toString(),
            )
            strokeCount += 1
        }

        // There is at least one decoy, plus one per 30 s, e.g. 4 for 120 s. A capture of 3 s or
        // less leaves no room between the first 2 s and the last second, so it gets none.
        val falsePositiveCount = if (totalSamples - sampleRateHz > sampleRateHz * 2) max(1, durationSeconds / 30) else 0
        repeat(falsePositiveCount) {
            // Decoys land between 2 s and the last second without regard to stroke positions. They
            // push lateral accel and z gyro rather than forward accel.
            val start = random.nextInt(sampleRateHz * 2, totalSamples - sampleRateHz)
            // At 50 Hz the decoy width is 6 to 15 samples.
            val width = random.nextInt(sampleRateHz / 8, sampleRateHz / 3)
            val end = min(totalSamples - 1, start + width)
            for (sample in start..end) {
                val index = sample * 3
                accel[index + 1] += 160f + random.nextFloat() * 100f
                gyro[index + 2] += 300f + random.nextFloat() * 320f
            }
            predictions += IntervalRecord(
                startSample = start,
                endSample = end,
                label = "machine-suggested",
                source = "mock-false-positive",
                score = -0.02f + random.nextFloat() * 0.04f,
                metadataJson = JSONObject()
                    .put("kind", "false-positive-proposal")
                    .put("direction", "STRAIGHT")
                    .toString(),
            )
        }

        // Interleave accel and gyro (scaled by 10) as six shorts per sample
        val packed = ShortArray(totalSamples * 6)
        // Accel is rounded as is, while gyro is scaled by 10 first, so 14 becomes 140. Both are
        // clamped into short range.
        for (sample in 0 until totalSamples) {
            val offset = sample * 6
            val base = sample * 3
            packed[offset] = clampShort(accel[base].roundToInt())
            packed[offset + 1] = clampShort(accel[base + 1].roundToInt())
            packed[offset + 2] = clampShort(accel[base + 2].roundToInt())
            packed[offset + 3] = clampShort((gyro[base] * 10f).roundToInt())
            packed[offset + 4] = clampShort((gyro[base + 1] * 10f).roundToInt())
            packed[offset + 5] = clampShort((gyro[base + 2] * 10f).roundToInt())
        }

        return MockCapture(
            samples = packed,
            totalSamples = totalSamples,
            predictions = predictions.sortedBy { it.startSample },
            metadataJson = JSONObject()
                .put("seed", seed)
                .put("mock_stroke_count", strokeCount)
                .put("generator", "mock_capture_v1")
                .toString(),
        )
    }

    private fun clampShort(value: Int): Short = value.coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
}

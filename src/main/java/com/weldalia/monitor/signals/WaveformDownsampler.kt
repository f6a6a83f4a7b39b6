/*
 * Reduces signal series to per-bucket minimum and maximum pairs over a sample range. createSlice
 * clamps the requested range and bucket count against the first series' length. It then runs
 * downsampleMinMax on each requested signal and packs the results, together with the clamped
 * bounds, into a WaveformSlice.
 */
package com.weldalia.monitor.signals

import com.weldalia.monitor.platform.SignalWaveform
import com.weldalia.monitor.platform.WaveformSlice
import kotlin.math.max
import kotlin.math.min

object WaveformDownsampler {

    fun createSlice(
        sessionId: String,
        signalMap: Map<String, FloatArray>,
        signals: List<String>,
        startSample: Int,
        endSample: Int,
        buckets: Int,
    ): WaveformSlice {
        // The length comes from the first map entry, so every series is treated as having that
        // length.
        val sampleCount = signalMap.values.firstOrNull()?.size ?: 0
        val safeStart = startSample.coerceIn(0, max(0, sampleCount - 1))
        // The end is always at least start + 1; with no samples the range becomes 0 to 1.
        val safeEnd = endSample.coerceIn(safeStart + 1, max(safeStart + 1, sampleCount))
        val safeBuckets = min(buckets, max(1, safeEnd - safeStart))

        val waveforms = LinkedHashMap<String, SignalWaveform>()
        signals.forEach { signalId ->
            val values = signalMap[signalId] ?: FloatArray(0)
            val (mins, maxs) = downsampleMinMax(values, safeStart, safeEnd, safeBuckets)
            waveforms[signalId] = SignalWaveform(min = mins, max = maxs)
        }

        return WaveformSlice(
            sessionId = sessionId,
            startSample = safeStart,
            endSample = safeEnd,
            buckets = safeBuckets,
            signals = waveforms,
        )
    }

    fun downsampleMinMax(
        values: FloatArray,
        startSample: Int,
        endSample: Int,
        buckets: Int,
    ): Pair<List<Float>, List<Float>> {
        // An empty series or an inverted range yields one bucket with min and max of 0.
        if (values.isEmpty() || endSample <= startSample) {
            return listOf(0f) to listOf(0f)
        }

        val safeStart = startSample.coerceIn(0, values.size)
        val safeEnd = endSample.coerceIn(safeStart + 1, values.size)
        val span = safeEnd - safeStart
        val safeBuckets = min(buckets, span).coerceAtLeast(1)

        val minOut = ArrayList<Float>(safeBuckets)
        val maxOut = ArrayList<Float>(safeBuckets)

        for (bucket in 0 until safeBuckets) {
            // Bucket bounds use Long math to avoid overflow; span 10 with 3 buckets gives [0,3),
            // [3,6), [6,10).
            val bucketStart = safeStart + ((bucket * span.toLong()) / safeBuckets).toInt()
            val bucketEndExclusive =
                safeStart + (((bucket + 1) * span.toLong()) / safeBuckets).toInt()
            // Forces every bucket to cover at least one index.
            val toIndexExclusive = max(bucketStart + 1, bucketEndExclusive)

            var minVal = Float.POSITIVE_INFINITY
            var maxVal = Float.NEGATIVE_INFINITY
            for (index in bucketStart until toIndexExclusive.coerceAtMost(safeEnd)) {
                val sample = values[index]
                if (sample < minVal) minVal = sample
                if (sample > maxVal) maxVal = sample
            }

            // If the loop read no samples, the bucket reports 0 instead of the infinities.
            if (!minVal.isFinite()) minVal = 0f
            if (!maxVal.isFinite()) maxVal = 0f
            minOut.add(minVal)
            maxOut.add(maxVal)
        }

        return minOut to maxOut
    }
}

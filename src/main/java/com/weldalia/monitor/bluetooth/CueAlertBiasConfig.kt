/*
 * Holds bias-scoring parameters as integer percents and milli units. sanitized() runs the three
 * thresholds through migrateLegacyBiasThresholdTriplet, then clamps every field into a bounded
 * copy. toBiasThresholds() turns the milli thresholds into fractions, so calling it after
 * sanitized() gives values in 0.001..0.999.
 */
package com.weldalia.monitor.bluetooth

import com.weldalia.monitor.data.BiasThresholds
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

data class CueAlertBiasConfig(
    val smoothKernelSize: Int = 9,
    val baselineContextSamples: Int = 20,
    val activeMagFloorPercent: Int = 20,
    val referenceEnergyLoPercent: Int = 5,
    val referenceEnergyHiPercent: Int = 30,
    val followEnergyLoPercent: Int = 70,
    val followEnergyHiPercent: Int = 95,
    val invertOutput: Boolean = false,
    val scoreCenterMilli: Int = 0,
    val scoreScaleMilli: Int = 1093,
    val threshold1Milli: Int = 214,
    val threshold2Milli: Int = 616,
    val threshold3Milli: Int = 898,
) {
    /**
     * Divides by 1000f, so 214 becomes 0.214f; no clamping happens here.
     */
    fun toBiasThresholds() = BiasThresholds(
        threshold1Milli / 1000f,
        threshold2Milli / 1000f,
        threshold3Milli / 1000f,
    )

    fun sanitized(): CueAlertBiasConfig {
        val (t1, t2, t3) = migrateLegacyBiasThresholdTriplet(
            threshold1Milli,
            threshold2Milli,
            threshold3Milli,
        )
        // Kernel size is kept odd and within 1..31
        val kernel = smoothKernelSize.coerceIn(1, 31).let { if (it % 2 == 0) it + 1 else it }.coerceAtMost(31)
        val baselineContext = baselineContextSamples.coerceIn(0, 120)
        val minMagFloor = activeMagFloorPercent.coerceIn(0, 95)
        val refLo = referenceEnergyLoPercent.coerceIn(0, 80)
        // Each lower bound comes from the previous clamped value, which keeps refLo < refHi <
        // followLo < followHi; for example, refLo 80 forces refHi into 81..90. The upper limits
        // keep every range non-empty, so coerceIn never gets a minimum above its maximum.
        val refHi = referenceEnergyHiPercent.coerceIn(refLo + 1, 90)
        val followLo = followEnergyLoPercent.coerceIn(refHi + 1, 98)
        val followHi = followEnergyHiPercent.coerceIn(followLo + 1, 100)
        val scoreScale = scoreScaleMilli.coerceIn(50, 4000)
        // Thresholds stay ascending
        val safeT1 = t1.coerceIn(1, 999)
        // Example: 700, 500, 600 become 700, 700, 700.
        val safeT2 = t2.coerceIn(safeT1, 999)
        val safeT3 = t3.coerceIn(safeT2, 999)
        return copy(
            smoothKernelSize = kernel,
            baselineContextSamples = baselineContext,
            activeMagFloorPercent = minMagFloor,
            referenceEnergyLoPercent = refLo,
            referenceEnergyHiPercent = refHi,
            followEnergyLoPercent = followLo,
            followEnergyHiPercent = followHi,
            invertOutput = invertOutput,
            scoreCenterMilli = scoreCenterMilli.coerceIn(-2000, 2000),
            scoreScaleMilli = scoreScale,
            threshold1Milli = safeT1,
            threshold2Milli = safeT2,
            threshold3Milli = safeT3,
        )
    }
}

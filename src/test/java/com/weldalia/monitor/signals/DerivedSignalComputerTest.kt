/*
 * Feeds DerivedSignalComputer synthetic six-channel IMU rows and checks tilt, linear acceleration
 * and gyro magnitude for a band at rest and during a short stroke.
 */
package com.weldalia.monitor.signals

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DerivedSignalComputerTest {
    /**
     * Interleaves the rows six values per sample. In these data, 1000 on the third channel reads
     * as az_g 1.
     */
    private fun samples(count: Int, row: (Int) -> List<Int>): ShortArray =
        ShortArray(count * 6).also { out -> for (i in 0 until count) row(i).forEachIndexed { c, v -> out[i * 6 + c] = v.toShort() } }

    @Test
    fun restingBandShowsGravityAsTiltAndNoMotion() {
        val flat = DerivedSignalComputer.compute(samples(400) { listOf(0, 0, 1000, 0, 0, 0) })
        assertEquals(400, flat.totalSamples)
        assertEquals(SignalCatalog.signals.keys, flat.values.keys)
        assertEquals(0f, flat.values.getValue("roll_deg").last(), 0.01f)
        assertEquals(0f, flat.values.getValue("lin_xy_ms2").last(), 0.01f)
        assertEquals(1f, flat.values.getValue("az_g")[0], 1e-6f)

        val rolled = DerivedSignalComputer.compute(samples(400) { listOf(0, 707, 707, 0, 0, 0) })
        assertEquals(45f, rolled.values.getValue("roll_deg").last(), 0.5f)
        val pitched = DerivedSignalComputer.compute(samples(400) { listOf(-500, 0, 866, 0, 0, 0) })
        assertEquals(30f, pitched.values.getValue("pitch_deg").last(), 0.5f)
    }

    @Test
    fun strokeShowsAsLinearAccelerationAndGyroMagnitude() {
        val set = DerivedSignalComputer.compute(samples(300) { i ->
            if (i in 200..209) listOf(800, 0, 1000, 0, 300, 400) else listOf(0, 0, 1000, 0, 0, 0)
        })
        assertTrue(set.values.getValue("lin_xy_ms2")[205] > 5f)
        // Gyro readings of 300 and 400 have a magnitude of 500, which is expected as 50 degrees
        // per second.
        assertEquals(50f, set.values.getValue("gyro_mag_dps")[205], 1e-3f)
        assertTrue(set.values.getValue("lin_xy_ms2")[150] < 0.05f)
        // Five values are less than one six-value sample, so no samples are counted.
        assertEquals(0, DerivedSignalComputer.compute(ShortArray(5)).totalSamples)
    }
}

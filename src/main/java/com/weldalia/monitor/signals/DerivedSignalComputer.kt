/*
 * Turns interleaved six-column short samples into scaled accelerometer (g) and gyro (dps) series,
 * then derives linear acceleration, gyro magnitude, roll and pitch from a complementary-filter
 * gravity estimate. compute first scales every row, then walks the samples once in order. Gravity,
 * gyro bias and the previous accelerometer sample carry over from one step to the next. Each step
 * predicts gravity from bias-corrected gyro rates, pulls it toward the accelerometer direction
 * with a gain weighted by how gravity-like the reading looks, and rescales it to length G_CONST.
 * The output keys and their order match SignalCatalog.signals.
 */
package com.weldalia.monitor.signals

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.sqrt

object DerivedSignalComputer {

    /**
     * Each row is ax, ay, az, gx, gy, gz; integer division drops a trailing partial row.
     */
    private const val RAW_COLUMN_COUNT = 6
    /**
     * Gives dt = 0.005 s per sample.
     */
    private const val SAMPLE_RATE_HZ = 200f
    private const val DEG_TO_RAD = 0.017453292f

    // Complementary filter correction gain, scaled by accelerometer trust.
    private const val ACCEL_CORRECTION_GAIN = 0.12f
    private const val G_CONST = 9.80665f
    /**
     * Floors the correction gain at 0.12 * 0.01 = 0.0012, so gravity is never left purely to gyro
     * integration.
     */
    private const val MIN_ACCEL_TRUST = 0.01f
    /**
     * A norm error of 0.6 m/s^2 gives magTrust = exp(-0.5) ≈ 0.61.
     */
    private const val SIGMA_G_MS2 = 0.6f
    /**
     * Gyro bias is an exponential average that moves 0.8% toward each accepted reading, about 125
     * accepted samples (0.625 s) per time constant.
     */
    private const val GYRO_BIAS_ALPHA = 0.008f
    private const val GYRO_BIAS_TRUST_GATE = 0.92f
    private const val GYRO_BIAS_DPS_GATE = 15f
    // Jerk (Δa/Δt) trust: high jerk = impact/hit, not a stable gravity reference.
    private const val SIGMA_JERK_MS3 = 38f

    fun compute(rawSamples: ShortArray): DerivedSignalSet {
        val totalSamples = rawSamples.size / RAW_COLUMN_COUNT
        // Fewer than six raw values give zero-length arrays for every catalog key.
        if (totalSamples <= 0) {
            return DerivedSignalSet(
                totalSamples = 0,
                values = SignalCatalog.signals.keys.associateWith { FloatArray(0) },
            )
        }

        val ax = FloatArray(totalSamples)
        val ay = FloatArray(totalSamples)
        val az = FloatArray(totalSamples)
        val gx = FloatArray(totalSamples)
        val gy = FloatArray(totalSamples)
        val gz = FloatArray(totalSamples)

        val linearX = FloatArray(totalSamples)
        val linearY = FloatArray(totalSamples)
        val linearZ = FloatArray(totalSamples)
        val linearXy = FloatArray(totalSamples)
        val gyroMag = FloatArray(totalSamples)
        val roll = FloatArray(totalSamples)
        val pitch = FloatArray(totalSamples)

        for (i in 0 until totalSamples) {
            val base = i * RAW_COLUMN_COUNT
            // Accelerometer counts are thousandths of g and gyro counts are tenths of dps, e.g.
            // 1000 → 1 g and 125 → 12.5 dps.
            ax[i] = rawSamples[base].toFloat() / 1000f
            ay[i] = rawSamples[base + 1].toFloat() / 1000f
            az[i] = rawSamples[base + 2].toFloat() / 1000f
            gx[i] = rawSamples[base + 3].toFloat() / 10f
            gy[i] = rawSamples[base + 4].toFloat() / 10f
            gz[i] = rawSamples[base + 5].toFloat() / 10f
        }

        // Initial gravity seed from first-sample accelerometer.
        var gxE = 0f
        var gyE = 0f
        var gzE = G_CONST
        // An all-zero first sample cannot be normalized, so the seed stays (0, 0, G_CONST).
        normalizeGravity(ax[0] * G_CONST, ay[0] * G_CONST, az[0] * G_CONST)?.let { n ->
            gxE = n[0]
            gyE = n[1]
            gzE = n[2]
        }
        // Previous accelerometer sample (m/s^2) for the jerk estimate, seeded with the gravity seed.
        var prevAx = gxE
        var prevAy = gyE
        var prevAz = gzE
        var bxE = 0f
        var byE = 0f
        var bzE = 0f

        val dt = 1f / SAMPLE_RATE_HZ

        for (i in 0 until totalSamples) {
            val axI = ax[i] * G_CONST
            val ayI = ay[i] * G_CONST
            val azI = az[i] * G_CONST
            val gxI = gx[i] * DEG_TO_RAD
            val gyI = gy[i] * DEG_TO_RAD
            val gzI = gz[i] * DEG_TO_RAD

            val accelNorm = sqrt(axI * axI + ayI * ayI + azI * azI)
            val gNormError = abs(accelNorm - G_CONST)
            // prevAx still holds the previous sample here, because it is only updated at the end
            // of the loop body.
            val jx = (axI - prevAx) / dt
            val jy = (ayI - prevAy) / dt
            val jz = (azI - prevAz) / dt
            val jerkNorm = sqrt(jx * jx + jy * jy + jz * jz)
            val magTrust = exp(-(gNormError * gNormError) / (2f * SIGMA_G_MS2 * SIGMA_G_MS2))
            val jerkTrust = exp(-(jerkNorm * jerkNorm) / (2f * SIGMA_JERK_MS3 * SIGMA_JERK_MS3))
            // Trust is a product of two Gaussians, so a reading must look right in both magnitude
            // and jerk to score near 1.
            val accelTrust = (magTrust * jerkTrust).coerceIn(MIN_ACCEL_TRUST, 1f)
            // Computed in dps, not rad/s, so that it can be compared against GYRO_BIAS_DPS_GATE.
            val gyroDpsMag = sqrt(gx[i] * gx[i] + gy[i] * gy[i] + gz[i] * gz[i])

            // Bias is learned only when the sensor looks still: trust ≥ 0.92 and rotation ≤ 15
            // dps.
            if (accelTrust >= GYRO_BIAS_TRUST_GATE && gyroDpsMag <= GYRO_BIAS_DPS_GATE) {
                bxE += GYRO_BIAS_ALPHA * (gxI - bxE)
                byE += GYRO_BIAS_ALPHA * (gyI - byE)
                bzE += GYRO_BIAS_ALPHA * (gzI - bzE)
            }

            val gxCorr = gxI - bxE
            val gyCorr = gyI - byE
            val gzCorr = gzI - bzE

            // Prediction with corrected gyro rates.
            val predX = gxE - (gyCorr * gzE - gzCorr * gyE) * dt
            val predY = gyE - (gzCorr * gxE - gxCorr * gzE) * dt
            val predZ = gzE - (gxCorr * gyE - gyCorr * gxE) * dt
            gxE = predX
            gyE = predY
            gzE = predZ

            normalizeGravity(gxE, gyE, gzE)?.let { n ->
                gxE = n[0]
                gyE = n[1]
                gzE = n[2]
            }

            // v2 accelerometer reference: trust only when norm and jerk look gravity-like.
            val targetGxAdaptive: Float
            val targetGyAdaptive: Float
            val targetGzAdaptive: Float
            // A zero-length reading falls back to the current estimate, which makes the correction
            // step a no-op.
            if (accelNorm > 1e-6f) {
                targetGxAdaptive = axI * G_CONST / accelNorm
                targetGyAdaptive = ayI * G_CONST / accelNorm
                targetGzAdaptive = azI * G_CONST / accelNorm
            } else {
                targetGxAdaptive = gxE
                targetGyAdaptive = gyE
                targetGzAdaptive = gzE
            }

            // The gain ranges from 0.0012 to 0.12; with full trust the estimate moves 12% of the
            // way toward the accelerometer direction.
            val gain = ACCEL_CORRECTION_GAIN * accelTrust
            gxE += gain * (targetGxAdaptive - gxE)
            gyE += gain * (targetGyAdaptive - gyE)
            gzE += gain * (targetGzAdaptive - gzE)

            normalizeGravity(gxE, gyE, gzE)?.let { n ->
                gxE = n[0]
                gyE = n[1]
                gzE = n[2]
            }

            // Linear acceleration is the reading minus gravity, in m/s^2; at rest it is near zero.
            val lx = axI - gxE
            val ly = ayI - gyE
            val lz = azI - gzE
            linearX[i] = lx
            linearY[i] = ly
            linearZ[i] = lz
            linearXy[i] = sqrt(lx * lx + ly * ly)
            gyroMag[i] = gyroDpsMag
            // Roll uses y against z; safeDenominator replaces any z within 1e-6 of zero with
            // +1e-6. Pitch uses -x against the y–z length, so it stays within ±90°.
            roll[i] = Math.toDegrees(atan2(gyE.toDouble(), safeDenominator(gzE).toDouble())).toFloat()
            pitch[i] = Math.toDegrees(atan2((-gxE).toDouble(), hypot(gyE.toDouble(), gzE.toDouble()))).toFloat()

            // Stored after use so the next sample's jerk compares against this one.
            prevAx = axI
            prevAy = ayI
            prevAz = azI
        }

        // The raw arrays are returned in g and dps as scaled above; the derived arrays are in
        // m/s^2, dps and degrees.
        return DerivedSignalSet(
            totalSamples = totalSamples,
            values = linkedMapOf(
                "ax_g" to ax,
                "ay_g" to ay,
                "az_g" to az,
                "gx_dps" to gx,
                "gy_dps" to gy,
                "gz_dps" to gz,
                "lin_x_ms2" to linearX,
                "lin_y_ms2" to linearY,
                "lin_z_ms2" to linearZ,
                "lin_xy_ms2" to linearXy,
                "gyro_mag_dps" to gyroMag,
                "roll_deg" to roll,
                "pitch_deg" to pitch,
            ),
        )
    }

    private fun safeDenominator(value: Float): Float = if (abs(value) > 1e-6f) value else 1e-6f

    /**
     * Returns null for a near-zero vector, so callers keep their previous estimate instead of
     * dividing by zero.
     */
    private fun normalizeGravity(x: Float, y: Float, z: Float): FloatArray? {
        val mag = sqrt(x * x + y * y + z * z)
        if (mag < 1e-6f) {
            return null
        }
        val scale = G_CONST / mag
        return floatArrayOf(x * scale, y * scale, z * scale)
    }
}

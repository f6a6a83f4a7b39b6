/*
 * Offers five preset sets of three bias thresholds and copies a chosen preset into product
 * settings.
 */
package com.weldalia.monitor.ui.screens

import com.weldalia.monitor.bluetooth.CueAlertProductSettings
import com.weldalia.monitor.bluetooth.defaultBiasModelThresholdMilli

@Suppress("MagicNumber")
enum class BiasAlertMode(
    val threshold1Milli: Int,
    val threshold2Milli: Int,
    val threshold3Milli: Int,
) {
    /**
     * Each threshold falls from VERY_LENIENT to VERY_STRICT, and within every preset the three
     * values rise.
     */
    VERY_LENIENT(357, 701, 960),
    LENIENT(287, 660, 936),
    STANDARD(214, 616, 898),
    STRICT(158, 553, 866),
    VERY_STRICT(101, 482, 824),
    ;

    /**
     * Also resets the bias model threshold to its default, so STANDARD yields 214, 616 and 898
     * plus that default.
     */
    fun applyTo(settings: CueAlertProductSettings): CueAlertProductSettings =
        settings.copy(
            biasConfig = settings.biasConfig.copy(
                threshold1Milli = threshold1Milli,
                threshold2Milli = threshold2Milli,
                threshold3Milli = threshold3Milli,
            ),
            biasModelThresholdMilli = defaultBiasModelThresholdMilli()
        )
}

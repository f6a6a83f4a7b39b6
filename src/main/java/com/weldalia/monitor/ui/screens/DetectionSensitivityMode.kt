/*
 * Maps each sensitivity mode to a fixed stroke threshold value; normal mode uses the shared
 * default.
 */
package com.weldalia.monitor.ui.screens

import com.weldalia.monitor.bluetooth.CueAlertProductSettings
import com.weldalia.monitor.bluetooth.defaultBiasModelThresholdMilli
import com.weldalia.monitor.bluetooth.defaultStrokeModelThresholdMilli

internal enum class DetectionSensitivityMode(val strokeThresholdMilli: Int) {
    NORMAL(defaultStrokeModelThresholdMilli()),
    LOW_SENSITIVITY(975),
    HIGH_SENSITIVITY(900);

    /**
     * Returns a copy with this mode's stroke threshold and always resets the bias threshold to its
     * default, so any custom bias value is dropped.
     */
    fun applyTo(settings: CueAlertProductSettings): CueAlertProductSettings {
        return settings.copy(
            strokeModelThresholdMilli = strokeThresholdMilli,
            biasModelThresholdMilli = defaultBiasModelThresholdMilli()
        )
    }
}

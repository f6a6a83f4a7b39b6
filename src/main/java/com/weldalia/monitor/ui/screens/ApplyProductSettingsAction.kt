/*
 * Wraps the view model's product settings apply call as a suspend function value that screens can
 * hold and invoke.
 */
package com.weldalia.monitor.ui.screens

import com.weldalia.monitor.bluetooth.CueAlertProductSettings
import com.weldalia.monitor.viewmodel.StrokeViewModel

internal class ApplyProductSettingsAction(
    private val viewModel: StrokeViewModel,
) : suspend (CueAlertProductSettings) -> Boolean {
    /**
     * Returns the view model's result unchanged; callers must run it inside a coroutine.
     */
    override suspend fun invoke(settings: CueAlertProductSettings): Boolean =
        viewModel.applyProductSettings(settings)
}

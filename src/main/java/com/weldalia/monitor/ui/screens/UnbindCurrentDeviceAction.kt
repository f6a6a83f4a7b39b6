/*
 * Wraps the view model's unbinding of the current device as a no-argument callback.
 */
package com.weldalia.monitor.ui.screens

import com.weldalia.monitor.viewmodel.StrokeViewModel

internal class UnbindCurrentDeviceAction(
    private val viewModel: StrokeViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.unbindCurrentDevice()
    }
}

/*
 * Exposes the view model's install of the selected firmware as a no-argument callback.
 */
package com.weldalia.monitor.ui.screens

import com.weldalia.monitor.viewmodel.StrokeViewModel

internal class InstallSelectedFirmwareAction(
    private val viewModel: StrokeViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.installSelectedFirmware()
    }
}

/*
 * Exposes the view model's firmware update check as a plain no-argument callback a screen can
 * invoke.
 */
package com.weldalia.monitor.ui.screens

import com.weldalia.monitor.viewmodel.StrokeViewModel

internal class CheckFirmwareUpdateAction(
    private val viewModel: StrokeViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.checkFirmwareUpdate()
    }
}

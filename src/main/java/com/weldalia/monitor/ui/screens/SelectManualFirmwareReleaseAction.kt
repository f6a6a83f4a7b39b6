/*
 * Forwards a chosen firmware release string unchanged to the view model, exposed as a one-argument
 * function value.
 */
package com.weldalia.monitor.ui.screens

import com.weldalia.monitor.viewmodel.StrokeViewModel

internal class SelectManualFirmwareReleaseAction(
    private val viewModel: StrokeViewModel,
) : (String) -> Unit {
    override fun invoke(release: String) {
        viewModel.selectManualFirmwareRelease(release)
    }
}

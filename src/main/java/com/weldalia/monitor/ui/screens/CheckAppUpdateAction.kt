/*
 * Adapts the view model's app update check to a no-argument function value for screens.
 */
package com.weldalia.monitor.ui.screens

import com.weldalia.monitor.viewmodel.StrokeViewModel

internal class CheckAppUpdateAction(
    private val viewModel: StrokeViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.checkAppUpdate()
    }
}

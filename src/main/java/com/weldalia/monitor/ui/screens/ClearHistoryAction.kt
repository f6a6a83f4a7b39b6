/*
 * Turns the view model's history clearing call into a no-argument function value.
 */
package com.weldalia.monitor.ui.screens

import com.weldalia.monitor.viewmodel.StrokeViewModel

internal class ClearHistoryAction(
    private val viewModel: StrokeViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.clearHistory()
    }
}

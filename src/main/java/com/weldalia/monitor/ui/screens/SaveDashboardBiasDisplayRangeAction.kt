/*
 * Adapts the view model's dashboard bias range save to a function taking a Float, passed through
 * unchanged.
 */
package com.weldalia.monitor.ui.screens

import com.weldalia.monitor.viewmodel.StrokeViewModel

internal class SaveDashboardBiasDisplayRangeAction(
    private val viewModel: StrokeViewModel,
) : (Float) -> Unit {
    override fun invoke(range: Float) {
        viewModel.saveDashboardBiasDisplayRange(range)
    }
}

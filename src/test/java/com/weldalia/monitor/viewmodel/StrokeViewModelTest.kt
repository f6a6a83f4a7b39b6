package com.weldalia.monitor.viewmodel

import com.weldalia.monitor.connectedViewModel
import com.weldalia.monitor.data.BandConnectionPhase
import com.weldalia.monitor.data.BiasClass
import com.weldalia.monitor.stubs.StandInBand
import com.weldalia.monitor.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StrokeViewModelTest {
    private val band = StandInBand()

    @After
    fun tearDown() = band.shutdown()

    @Test
    fun strokeFromTheBandIsShownAndStored() {
        val viewModel = connectedViewModel(band)
        assertEquals(BandConnectionPhase.CONNECTED, viewModel.bandState.value.phase)
        band.stroke(biasDeg = -2f, handRotationDeg = 3f, speedMps = 2.6f, accelerationMps2 = 7f)
        waitFor { viewModel.currentStroke.value?.profile?.biasCurveDeg?.size == 21 }
        val stroke = viewModel.currentStroke.value!!
        assertEquals(BiasClass.MEDIUM_LEFT, stroke.biasClass)
        assertEquals(listOf(stroke), viewModel.strokeHistory.value)
    }
}

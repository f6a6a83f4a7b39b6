package com.weldalia.monitor

import android.Manifest
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.weldalia.monitor.product.ProductRepository
import com.weldalia.monitor.stubs.StandInBand
import com.weldalia.monitor.viewmodel.StrokeViewModel
import org.robolectric.Shadows.shadowOf

val testApp: Application
    get() = ApplicationProvider.getApplicationContext()

/** The user's answer to the app's Bluetooth permission request. */
fun grantBluetooth() {
    shadowOf(testApp).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
}

/** A view model whose bound band (bound by its typed device id) is connected. */
fun connectedViewModel(band: StandInBand): StrokeViewModel {
    grantBluetooth()
    ProductRepository(testApp).bindDevice(band.deviceId, band.address)
    val viewModel = StrokeViewModel(testApp)
    viewModel.connect()
    waitFor { viewModel.bandState.value.isConnected }
    return viewModel
}

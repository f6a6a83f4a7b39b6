package com.weldalia.monitor

import android.Manifest
import android.app.Application
import android.content.Intent
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.weldalia.monitor.platform.CueAlertAppServices
import com.weldalia.monitor.product.ProductRepository
import com.weldalia.monitor.stubs.ProductServiceStub
import com.weldalia.monitor.stubs.StandInBand
import com.weldalia.monitor.viewmodel.StrokeViewModel
import java.io.File
import kotlin.io.path.createTempDirectory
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

/** A running product-service replacement over a fresh folder that fill prepares. */
fun productService(fill: (File) -> Unit = {}): ProductServiceStub {
    val root = createTempDirectory("product-service").toFile()
    fill(root)
    return ProductServiceStub(root).start()
}

/** Puts an ESP-IDF style firmware image for the model into the service's folder. */
fun File.addFirmware(version: String, model: String = "ESP32-C3-MINI-1", size: Int = 4096): ByteArray {
    val image = StandInBand.firmwareImage(version, size)
    File(this, "firmware/$model").apply { mkdirs() }.resolve("cuealert-$version.bin").writeBytes(image)
    return image
}

/**
 * Clears what the Android libraries keep for the life of a process: the FileProvider's roots (the
 * cache folder of the application that first shared a file) and the view model factory (the
 * application it was first made with). The tests share one process and each has its own
 * application, so each starts from a fresh process state.
 */
fun freshProcessState() {
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    freshAppServices()
}

/**
 * Sets up the app's services for this test's application. The app process builds them once; the
 * tests share one process, so the services of an earlier test are closed and built again.
 */
fun freshAppServices() {
    val services = CueAlertAppServices
    val initialized = services.javaClass.getDeclaredField("initialized").apply { isAccessible = true }
    if (initialized.getBoolean(services)) services.collectorManager.close()
    initialized.setBoolean(services, false)
    services.initialize(testApp)
}

/** The next activity the app started with the action, passing over any other started first. */
fun nextStartedActivity(action: String): Intent? =
    generateSequence { shadowOf(testApp).nextStartedActivity }.firstOrNull { it.action == action }

/** Waits for the app to start an activity with the action. */
fun startedActivity(action: String, timeoutMs: Long = 15_000): Intent {
    var found: Intent? = null
    waitFor(timeoutMs) { nextStartedActivity(action)?.let { found = it }; found != null }
    return found!!
}

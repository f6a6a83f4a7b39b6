/*
 * Runs StrokeViewModel against a local ProductServiceStub to check user registration and renaming,
 * firmware listing, and the app update's download, verification and hand-off to the installer.
 * start resets process state, brings up the stub with files written into its folder, points the
 * repository at it and then builds the view model. The stub is stopped after each test.
 */
package com.weldalia.monitor.product

import android.content.Intent
import com.weldalia.monitor.addFirmware
import com.weldalia.monitor.freshProcessState
import com.weldalia.monitor.productService
import com.weldalia.monitor.startedActivity
import com.weldalia.monitor.stubs.ProductServiceStub
import com.weldalia.monitor.testApp
import com.weldalia.monitor.viewmodel.StrokeViewModel
import com.weldalia.monitor.waitFor
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProductServiceTest {
    private lateinit var service: ProductServiceStub
    /**
     * Holds the stub's folder so a test can change a served file after a check.
     */
    private lateinit var folder: File

    private fun start(fill: (File) -> Unit = {}): StrokeViewModel {
        freshProcessState()
        service = productService { folder = it; fill(it) }
        ProductRepository(testApp).saveServiceBaseUrl(service.baseUrl + "/ota")
        return StrokeViewModel(testApp)
    }

    @After
    fun stop() = service.stop()

    @Test
    fun registrationStoresTheUserAndNameChangesReachTheService() {
        val viewModel = start()
        val userId = viewModel.productPreferences.value.userProfile.userId
        waitFor { service.users.containsKey(userId) }
        // Surrounding spaces are trimmed before the name reaches the service and local storage.
        viewModel.updateUserName("  Ada  ")
        waitFor { service.users.getValue(userId).optString("user_name") == "Ada" }
        waitFor { ProductRepository(testApp).preferences.value.userProfile.userName == "Ada" }
    }

    @Test
    fun firmwareCheckFindsTheLatestReleaseAndTheList() {
        // The OTHER-model release is left out, and 1.10.0 ranks above 1.4.2, so versions compare
        // numerically and not as text.
        val viewModel = start { it.addFirmware("1.4.2"); it.addFirmware("1.10.0"); it.addFirmware("1.9.3", model = "OTHER") }
        viewModel.checkFirmwareUpdate()
        waitFor { !viewModel.firmwareUpdateState.value.checking && viewModel.firmwareUpdateState.value.phaseLabel.isNotBlank() }
        val state = viewModel.firmwareUpdateState.value
        assertEquals("1.10.0", state.latestRelease?.version)
        assertEquals(listOf("1.10.0", "1.4.2"), state.availableReleases.map { it.version })
        assertEquals(4096L, state.latestRelease!!.sizeBytes)
        // The latest release is also preselected.
        assertEquals(state.latestRelease!!.id, state.selectedReleaseId)
        assertNull(state.errorMessage)
    }

    @Test
    fun appUpdateIsDownloadedVerifiedAndHandedToTheInstaller() {
        // The served APK name carries the package name and 1.5.0-10500, and its 3000 bytes are
        // compared byte for byte after download.
        val viewModel = start { File(it, "apk").mkdirs(); File(it, "apk/com.weldalia.monitor-1.5.0-10500.apk").writeBytes(ByteArray(3000) { i -> i.toByte() }) }
        viewModel.checkAppUpdate()
        waitFor { viewModel.appUpdateState.value.updateAvailable }
        // Lets the app report that it may request package installs before the install starts.
        shadowOf(testApp.packageManager).setCanRequestPackageInstalls(true)
        viewModel.installLatestAppUpdate()
        val intent = startedActivity(Intent.ACTION_VIEW)
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("com.weldalia.monitor.fileprovider", intent.data!!.authority)
        // The download is kept under cacheDir/apk_updates and shared through the app's file
        // provider.
        assertTrue(File(testApp.cacheDir, "apk_updates/com.weldalia.monitor-1.5.0-10500.apk").readBytes().contentEquals(ByteArray(3000) { i -> i.toByte() }))
    }

    @Test
    fun downloadThatDoesNotMatchItsHashIsRefused() {
        val viewModel = start { File(it, "apk").mkdirs(); File(it, "apk/com.weldalia.monitor-1.5.0-10500.apk").writeBytes(ByteArray(3000)) }
        viewModel.checkAppUpdate()
        waitFor { viewModel.appUpdateState.value.updateAvailable }
        // The file on the service changes after the check, keeping its size.
        File(folder, "apk/com.weldalia.monitor-1.5.0-10500.apk").writeBytes(ByteArray(3000) { 1 })
        viewModel.installLatestAppUpdate()
        // The hash recorded at check time no longer matches the downloaded bytes, so the update
        // fails and no installer activity starts.
        waitFor { viewModel.appUpdateState.value.phaseLabel == "Failed" }
        assertEquals("Downloaded app SHA256 does not match the server metadata.", viewModel.appUpdateState.value.errorMessage)
        assertNull(shadowOf(testApp).nextStartedActivity)
    }
}

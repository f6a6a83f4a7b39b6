/*
 * Exercises ProductRepository persistence. Most checks write through one instance and read back
 * through a new ProductRepository on the same app, which proves the values reach storage and are
 * not only held in memory. Covered are device binding by number and address, secure credential
 * binding, capped stroke history, cached settings, the service URL and the initial user profile.
 */
package com.weldalia.monitor.product

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.weldalia.monitor.bluetooth.CueAlertOperatingMode
import com.weldalia.monitor.bluetooth.CueAlertProductSettings
import com.weldalia.monitor.data.BiasClass
import com.weldalia.monitor.data.BiasDirection
import com.weldalia.monitor.data.StrokeData
import com.weldalia.monitor.data.StrokeProfile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProductRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun deviceIsBoundByIdAndAddressThenUnbound() {
        val repository = ProductRepository(app)
        // An address that is not a MAC is refused.
        assertFalse(repository.bindDevice("123", "not-a-mac"))
        // Non-digits are stripped from the number, and a dashed lowercase address is stored
        // colon-separated in uppercase.
        assertTrue(repository.bindDevice("ID 123456789012345", "70-48-86-0d-df-79"))
        val bound = ProductRepository(app).preferences.value
        assertEquals("123456789012345", bound.boundDeviceNumber)
        assertEquals("70:48:86:0D:DF:79", bound.boundDeviceAddress)
        assertTrue(bound.hasBoundDevice)

        // Number and address map to each other: 266 is 0x10A, giving 00:00:00:00:01:0A. The
        // address ending 01:0b gives 267, padded to fifteen digits.
        assertTrue(repository.bindDeviceId("000000000000266"))
        assertEquals("00:00:00:00:01:0A", repository.preferences.value.boundDeviceAddress)
        assertEquals("000000000000266", repository.preferences.value.boundDeviceNumber)
        repository.bindDeviceAddress("00:00:00:00:01:0b")
        assertEquals("000000000000267", ProductRepository(app).preferences.value.boundDeviceNumber)

        repository.unbindDevice()
        assertFalse(repository.preferences.value.hasBoundDevice)
        assertFalse(ProductRepository(app).preferences.value.hasBoundDevice)
    }

    @Test
    fun secureCredentialIsStoredWithEveryField() {
        val credential = CueAlertSecureDeviceCredential(
            bleName = "CueAlert-CA01",
            deviceNumber = "777",
            deviceUuid = "00112233445566778899AABBCCDDEEFF",
            publicKeyDerBase64Url = "MFkwEwYHKoZIzj0CAQ",
            publicKeySha256 = "ab".repeat(32),
            productSn = "SN-1",
        )
        assertTrue(ProductRepository(app).bindSecureDevice(credential, "AA:BB:CC:DD:EE:01"))
        // A key hash of two characters is refused and leaves the first credential in place.
        assertFalse(ProductRepository(app).bindSecureDevice(credential.copy(publicKeySha256 = "ab"), "AA:BB:CC:DD:EE:01"))
        val restored = ProductRepository(app).preferences.value
        assertEquals(
            credential.copy(deviceNumber = "000777", deviceUuid = "00112233445566778899aabbccddeeff"),
            restored.boundSecureDevice,
        )
        // Secure binding leaves the plain device number empty but still counts as a bound device.
        assertEquals("", restored.boundDeviceNumber)
        assertTrue(restored.hasBoundDevice)
    }

    @Test
    fun strokeHistoryAndSettingsAreKeptAcrossRestarts() {
        val repository = ProductRepository(app)
        val strokes = (1..3).map { index ->
            StrokeData(
                id = index.toLong(), straightness = 90f - index, biasX = -0.5f * index, biasY = 2f,
                biasScore = -0.5f * index, biasClass = BiasClass.SLIGHT_LEFT, direction = BiasDirection.LEFT,
                speed = 2.5f, acceleration = 6f, profile = StrokeProfile(biasCurveDeg = listOf(0.1f, -0.2f)),
                protocolVersion = 7, eventSequence = index.toLong(),
            )
        }
        // Saving three strokes with maxItems 2 keeps the first two. Loading can cap the list
        // further, so maxItems 1 returns only the first stroke.
        repository.saveStrokeHistory(strokes, maxItems = 2)
        repository.cacheProductSettings(CueAlertProductSettings(operatingMode = CueAlertOperatingMode.DATA_COLLECTION))
        val restarted = ProductRepository(app)
        assertEquals(strokes.take(1), restarted.loadStrokeHistory(maxItems = 1))
        assertEquals(strokes.take(2), restarted.loadStrokeHistory())
        assertEquals(CueAlertOperatingMode.DATA_COLLECTION, restarted.preferences.value.cachedSettings!!.operatingMode)
        restarted.clearStrokeHistory()
        assertEquals(emptyList<StrokeData>(), ProductRepository(app).loadStrokeHistory())
    }

    @Test
    fun serviceUrlAndProfileStartAsTheAppLeavesThem() {
        val repository = ProductRepository(app)
        val profile = repository.preferences.value.userProfile
        assertTrue(profile.isRegistered)
        assertEquals("", repository.preferences.value.serviceBaseUrl)
        // After these two saves a fresh repository reads an empty URL. The later value with a
        // trailing slash is stored with the slash removed.
        repository.saveServiceBaseUrl("  http://127.0.0.1:8707 ")
        repository.saveServiceBaseUrl("https://www.service.example")
        assertEquals("", ProductRepository(app).preferences.value.serviceBaseUrl)
        repository.saveServiceBaseUrl("http://127.0.0.1:8707/")
        assertEquals("http://127.0.0.1:8707", ProductRepository(app).preferences.value.serviceBaseUrl)
        // Saving the URL leaves the user profile untouched.
        assertEquals(profile, ProductRepository(app).preferences.value.userProfile)
    }
}

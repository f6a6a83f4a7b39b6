/*
 * Drives the Data Lab and Develop pages through Compose on a fixed screen size. It generates a
 * mock session, renames and deletes it, adds, edits and deletes a label, exports a zip, and sets
 * the service URL. Each test starts with a bound device, usage consent stored as false and the
 * settings tab open.
 */
package com.weldalia.monitor.ui

import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.weldalia.monitor.i18n.ChineseStrings
import com.weldalia.monitor.product.ProductRepository
import com.weldalia.monitor.testApp
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class DataLabUiTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val strings = ChineseStrings

    @Before
    fun openSettings() {
        // Binding and consent are stored before launch, so the app starts with them.
        ProductRepository(testApp).run {
            bindDevice("000000000000266", "00:00:00:00:01:0A")
            setUsageConsent(false)
        }
        launchApp()
        rule.clickText(strings.tabSettings)
    }

    private fun generateMockSession() {
        rule.clickText("Data Lab")
        // Five seconds yields 1000 samples, which is 200 samples per second.
        rule.onNodeWithText("Duration seconds").performTextReplacement("5")
        rule.clickText("GENERATE MOCK SESSION")
        rule.waitForText("1000 samples")
    }

    /**
     * Limits the match to a clickable node inside a dialog, because the same text also appears on
     * the session list behind it.
     */
    private fun dialogButton(text: String) = rule.onNode(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog())).performClick()

    @Test
    fun mockSessionIsGeneratedAndListed() {
        generateMockSession()
        rule.assertShown("Mock CueAlert Session")
        // Source, status and the 0:05 duration appear in the listing.
        rule.assertShown("mock | completed | 0:05")
    }

    @Test
    fun sessionIsRenamedAndDeletedThroughTheDialogs() {
        generateMockSession()
        rule.clickText("Rename")
        rule.assertShown("Rename session")
        rule.onNodeWithText("Session name").performTextReplacement("Break drill")
        rule.clickText("Save")
        rule.waitForText("Break drill")
        rule.clickText("Delete")
        rule.assertShown("Delete session")
        dialogButton("Delete")
        rule.waitForText("No sessions yet.")
    }

    @Test
    fun labelIsAddedFromTheVisibleWindowUpdatedAndDeleted() {
        generateMockSession()
        rule.clickText("Open")
        rule.clickText("USE VISIBLE")
        // Using the visible window labels the whole session, samples 0 to 999. Moving Start to 100
        // then narrows the label.
        rule.clickText("ADD STROKE")
        rule.waitForText("0 – 999")
        rule.clickText("Label")
        rule.onNodeWithText("Start").performTextReplacement("100")
        rule.clickText("UPDATE")
        rule.waitForText("100 – 999")
        rule.clickText("DELETE")
        rule.waitForNoText("100 – 999")
        rule.clickText("Label deleted.", substring = false)
    }

    @Test
    fun exportSharesTheSessionZip() {
        generateMockSession()
        rule.clickText("Open")
        rule.clickText("EXPORT")
        rule.waitForText("Export archive generated.")
        // Export opens a chooser that wraps an ACTION_SEND of a zip served by the app's file
        // provider.
        val send = rule.startedActivity(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND to "application/zip", send.action to send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)!!
        assertEquals("com.weldalia.monitor.fileprovider", uri.authority)
        assertEquals(true, uri.lastPathSegment?.endsWith("_export.zip"))
    }

    @Test
    fun serviceUrlIsSetFromDevelop() {
        rule.clickText("Develop")
        rule.onNodeWithText("Service URL").performTextReplacement("http://127.0.0.1:8707")
        rule.clickText(strings.save)
        // The saved URL must reach storage, read back through a new repository.
        rule.waitUntil { ProductRepository(testApp).preferences.value.serviceBaseUrl == "http://127.0.0.1:8707" }
    }
}

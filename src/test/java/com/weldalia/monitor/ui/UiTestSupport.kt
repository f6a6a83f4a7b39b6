package com.weldalia.monitor.ui

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import com.weldalia.monitor.MainActivity
import com.weldalia.monitor.freshProcessState
import com.weldalia.monitor.nextStartedActivity
import com.weldalia.monitor.product.ProductRepository
import com.weldalia.monitor.stubs.StandInBand
import com.weldalia.monitor.testApp

/** Launches the app as a fresh process would. */
fun launchApp(): ActivityScenario<MainActivity> {
    freshProcessState()
    return ActivityScenario.launch(MainActivity::class.java)
}

/** The state a user is in after pairing the band by its device id and answering the consent page. */
fun bindWithoutAsking(band: StandInBand) {
    ProductRepository(testApp).run {
        bindDevice(band.deviceId, band.address)
        setUsageConsent(false)
    }
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 15_000) =
    waitUntil(timeoutMs) { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.waitForNoText(text: String, timeoutMs: Long = 15_000) =
    waitUntil(timeoutMs) { onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

fun ComposeTestRule.assertShown(text: String, substring: Boolean = false) {
    runCatching { waitForText(text, substring, timeoutMs = 5_000) }.onFailure { throw AssertionError("No text '$text' on screen") }
}

/** Waits for a clickable node with the text and clicks it, wherever it lies in its scrolling page. */
fun ComposeTestRule.clickText(text: String, substring: Boolean = false): SemanticsNodeInteraction {
    val matcher = hasText(text, substring = substring) and hasClickAction()
    waitUntil(10_000) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    return onAllNodes(matcher)[0].performSemanticsAction(SemanticsActions.OnClick)
}

/** Waits, while the screen keeps composing, for the app to start an activity with the action. */
fun ComposeTestRule.startedActivity(action: String): android.content.Intent {
    var found: android.content.Intent? = null
    waitUntil(15_000) {
        // The app moves on only while the test idles its main thread.
        waitForIdle()
        nextStartedActivity(action)?.let { found = it }
        found != null
    }
    return found!!
}

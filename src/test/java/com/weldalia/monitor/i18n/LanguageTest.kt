/*
 * Covers language selection. A fresh app starts in Chinese, LanguageState calls its persist
 * callback only on a real change, and the stored choice drives appStrings. Reflection also checks
 * that each string table fills every String field, and the English and Chinese formatters are
 * spot-checked.
 */
package com.weldalia.monitor.i18n

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LanguageTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun switchingLanguageChangesTheStringsAndIsStored() {
        assertEquals(Language.CHINESE, loadPreferredLanguage(app))
        assertSame(ChineseStrings, appStrings(app))
        val persisted = mutableListOf<Language>()
        val state = LanguageState(loadPreferredLanguage(app)) { language ->
            persisted += language
            persistPreferredLanguage(app, language)
        }
        // Switching to the language already in use must not invoke the callback.
        state.switchTo(Language.CHINESE)
        assertEquals(emptyList<Language>(), persisted)

        state.switchTo(Language.ENGLISH)
        assertSame(EnglishStrings, state.strings)
        assertEquals("Dashboard", state.strings.tabDashboard)
        assertEquals(Language.ENGLISH, loadPreferredLanguage(app))
        assertSame(EnglishStrings, appStrings(app))
        // fromCode trims spaces and ignores case.
        assertEquals(Language.ENGLISH, Language.fromCode(" EN "))
    }

    @Test
    fun eachTableFillsEveryFieldAndFormatsValues() {
        for (strings in listOf(ChineseStrings, EnglishStrings)) {
            // Reflection reaches every String field declared on AppStrings, so a blank entry in
            // either table fails with its language and field name.
            AppStrings::class.java.declaredFields.filter { it.type == String::class.java }.forEach { field ->
                field.isAccessible = true
                assertTrue("${strings.language} ${field.name}", (field.get(strings) as String).isNotBlank())
            }
            assertSame(strings, stringsFor(strings.language))
        }
        with(EnglishStrings) {
            assertEquals("12 strokes recorded", strokesRecorded(12))
            // 87.9 shows as 87, so the average is truncated. The rotation 4.26 shows as +4.3, with
            // an explicit sign and one decimal.
            assertEquals("Avg 87%", avgLabel(87.9f))
            assertEquals("+4.3°", handRotationValue(4.25f + 0.01f))
            assertEquals("5 strokes selected · today", analysisSelectionSummary(5, "today"))
            assertEquals("Signal strength: -60 dBm", signalStrength(-60))
        }
        assertEquals("已记录 3 次出杆", ChineseStrings.strokesRecorded(3))
    }
}

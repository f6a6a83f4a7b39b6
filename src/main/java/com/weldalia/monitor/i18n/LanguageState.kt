/*
 * Holds the selected language as Compose state, so readers of current or strings recompose on
 * change, and passes each real switch to a persistence callback.
 */
package com.weldalia.monitor.i18n

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class LanguageState(
    initialLanguage: Language,
    private val onPersist: (Language) -> Unit
) {
    var current by mutableStateOf(initialLanguage)
        private set

    val strings: AppStrings
        get() = stringsFor(current)

    fun switchTo(language: Language) {
        // Skips the write when nothing changes.
        if (current == language) return
        current = language
        onPersist(language)
    }
}

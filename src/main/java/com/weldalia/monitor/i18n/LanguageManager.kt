/*
 * Stores the chosen language in private shared preferences and exposes it to Compose.
 * LanguageProvider reads the saved choice and wraps it in a LanguageState that writes each switch
 * back. It publishes that state through LocalLanguage, and LocalStrings derives the current text
 * from it. appStrings gives the same text outside composition by reading preferences directly.
 */
package com.weldalia.monitor.i18n

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext

private const val LANGUAGE_PREFS_NAME = "cuealert_language_prefs"
private const val KEY_LANGUAGE = "app_language"

/**
 * A missing or unrecognised stored code falls back to Chinese.
 */
fun loadPreferredLanguage(context: Context): Language = Language.fromCode(
    context.applicationContext
        .getSharedPreferences(LANGUAGE_PREFS_NAME, Context.MODE_PRIVATE)
        .getString(KEY_LANGUAGE, null)
) ?: Language.CHINESE

/**
 * apply() updates the in-memory preferences at once and writes to disk asynchronously.
 */
fun persistPreferredLanguage(context: Context, language: Language) {
    context.applicationContext
        .getSharedPreferences(LANGUAGE_PREFS_NAME, Context.MODE_PRIVATE)
        .edit()
        .putString(KEY_LANGUAGE, language.code)
        .apply()
}

fun appStrings(context: Context): AppStrings = stringsFor(loadPreferredLanguage(context))

/**
 * Reading this outside a LanguageProvider throws, because there is no default state.
 */
val LocalLanguage: ProvidableCompositionLocal<LanguageState> = staticCompositionLocalOf<LanguageState> {
    error("No LanguageState provided.")
}

val LocalStrings: AppStrings
    @Composable
    get() = LocalLanguage.current.strings

@Composable
fun LanguageProvider(content: @Composable () -> Unit) {
    val context = LocalContext.current.applicationContext
    // Keyed on the application context, so the state survives recomposition and preferences are
    // read again only if that context changes.
    val state = remember(context) {
        LanguageState(loadPreferredLanguage(context)) { language ->
            persistPreferredLanguage(context, language)
        }
    }
    CompositionLocalProvider(LocalLanguage provides state, content = content)
}

/*
 * Lists the app's supported languages, each with a locale code and a name shown to users.
 */
package com.weldalia.monitor.i18n

enum class Language(val code: String, val displayName: String) {
    CHINESE("zh", "\u4E2D\u6587"),
    ENGLISH("en", "English");

    companion object {
        /**
         * Trims and ignores case, so " EN " gives ENGLISH; null or unknown codes give null.
         */
        fun fromCode(code: String?): Language? =
            entries.firstOrNull { language ->
                code?.trim()?.equals(language.code, ignoreCase = true) == true
            }
    }
}

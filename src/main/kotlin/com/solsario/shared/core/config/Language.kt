package com.solsario.shared.core.config

/**
 * Languages the coach speaks and shows.
 *
 * [code] is what language.properties keeps, [localeTag] the JVM locale,
 * [geminiLanguage] the language name sent to the backend.
 */
enum class Language(val code: String, val localeTag: String, val geminiLanguage: String) {
    ENGLISH("en", "en-US", "English"),
    SPANISH("es", "es-MX", "Spanish (Latin America)");

    companion object {
        val DEFAULT = SPANISH

        /**
         * Case-insensitive: "EN" gives ENGLISH. Unknown or empty codes fall back to DEFAULT, which
         * is SPANISH.
         */
        fun fromCode(code: String): Language =
            entries.firstOrNull { it.code.equals(code, ignoreCase = true) } ?: DEFAULT
    }
}

package com.solsario.shared.core.config

/**
 * The language chosen in the lobby; written by the UI thread, read by the match loop.
 */
class LanguageConfig(language: Language) {
    /**
     * Volatile so a change made on the UI thread is seen by the match loop's next read. Only
     * update can set it.
     */
    @Volatile
    var language: Language = language
        private set

    val languageCode: String get() = language.code

    val geminiLanguage: String get() = language.geminiLanguage

    fun update(language: Language) {
        this.language = language
    }
}

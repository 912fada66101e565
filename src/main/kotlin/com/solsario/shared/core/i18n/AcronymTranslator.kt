package com.solsario.shared.core.i18n

/**
 * Replaces whole-word acronyms in text with their translations.
 *
 * Each acronym is resolved via [StringsProvider] under the key
 * `acronym_<lowercase acronym>`.
 */
class AcronymTranslator(
    private val strings: StringsProvider,
    private val acronyms: Set<String> = setOf("CS", "OBJ", "SS", "BACK", "JG", "TF")
) {

    /**
     * Acronyms go into the pattern unescaped and matching is case-sensitive, so "cs" is left alone
     * and a missing key keeps the acronym.
     */
    private val pattern = Regex("\\b(" + acronyms.joinToString("|") + ")\\b")

    /**
     * Replaces acronyms in [text] with their translations.
     * Keys are resolved via [StringsProvider].
     */
    fun translate(text: String): String =
        pattern.replace(text) { match ->
            strings["acronym_${match.value.lowercase()}"] ?: match.value
        }
}

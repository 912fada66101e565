package com.solsario.shared.core.i18n

/**
 * Rewrites known words into spellings meant for TTS output.
 *
 * Matching is case-insensitive; each match is replaced by the value
 * mapped to its lowercase form.
 */
class TtsSanitizer(
    private val replacements: Map<String, String> = mapOf(
        "wardear" to "güardear",
        "wardeando" to "güardeando",
        "wardea" to "güardea"
    )
) {

    /**
     * There are no word boundaries, so stems also match inside longer words, e.g. "Wardeamos"
     * becomes "güardeamos". Keys must be lowercase or the lookup falls back to the match.
     */
    private val pattern = Regex(
        replacements.keys.joinToString("|") { Regex.escape(it) },
        RegexOption.IGNORE_CASE
    )

    /**
     * Replaces known words in [text] with their TTS spellings.
     */
    fun sanitize(text: String): String =
        pattern.replace(text) { match ->
            replacements[match.value.lowercase()] ?: match.value
        }
}

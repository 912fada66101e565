package com.solsario.shared.core.usecase

import com.solsario.shared.core.i18n.NoOpStringsProvider
import com.solsario.shared.core.i18n.StringsProvider

class VoiceItemFilter(private val strings: StringsProvider = NoOpStringsProvider) {
    // Bracketed labels are stripped and catalog-matched names are replaced by a placeholder
    fun stripItemNames(text: String, itemCatalogNames: Set<String>): String {
        // Blank input comes back untrimmed.
        if (text.isBlank()) {
            return text
        }
        var result = text
        // Remove [item names] in brackets
        result = result.replace(Regex("""\[[^\]]*\]"""), "")
        // Remove multiple spaces
        result = result.replace(Regex("  +"), " ")
        // Replace any catalog item names mentioned, longest first
        if (itemCatalogNames.isNotEmpty()) {
            val placeholder = strings.get("voice_item_placeholder")
            // Longest first so a shorter name inside a longer one can't split its match; blank
            // names are dropped because they would match everywhere.
            for (name in itemCatalogNames.filter { it.isNotBlank() }.sortedByDescending { it.length }) {
                // Escaped so names containing regex symbols match literally.
                result = Regex(Regex.escape(name), RegexOption.IGNORE_CASE).replace(result, placeholder)
            }
        }
        return result.trim()
    }
}

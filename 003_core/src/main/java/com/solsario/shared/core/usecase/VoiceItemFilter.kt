package com.solsario.shared.core.usecase

import com.solsario.shared.core.i18n.NoOpStringsProvider
import com.solsario.shared.core.i18n.StringsProvider

class VoiceItemFilter(
    private val strings: StringsProvider = NoOpStringsProvider
) {
    /**
     * Removes item names from voice text.
     * Strategy:
     * 1. Remove [item_id] bracket labels entirely
     * 2. Strip known item names from the catalog
     */
    fun stripItemNames(text: String, itemCatalogNames: Set<String>): String {
        if (text.isBlank()) return text

        var result = text

        // Step 1: Remove [item_id] bracket labels (e.g., "[infinity_edge]", "[guinsoos_rageblade]")
        // These should never be spoken
        val bracketLabelRegex = Regex("""\[[a-z_0-9]+\]""")
        result = bracketLabelRegex.replace(result, "")

        // Step 1b: Clean up double spaces after bracket removal
        result = result.replace(Regex("""  +"""), " ")

        // Step 2: Remove item names from catalog (longest first to avoid partial fragments)
        if (itemCatalogNames.isNotEmpty()) {
            val placeholder = strings.get("voice_item_placeholder")

            // Remove blank names, then sort longest first
            val sortedNames = itemCatalogNames
                .filter { it.isNotBlank() }
                .sortedByDescending { it.length }

            // Replace each item name with placeholder
            for (itemName in sortedNames) {
                // Case-insensitive literal replacement
                val escaped = Regex.escape(itemName)
                val pattern = Regex(escaped, RegexOption.IGNORE_CASE)
                result = pattern.replace(result, placeholder)
            }
        }

        return result.trim()
    }

}

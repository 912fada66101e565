package com.solsario.app.i18n

import com.solsario.shared.core.i18n.StringsProvider

/**
 * [StringsProvider] backed by a key->template map. Supports the positional placeholders
 * `%1$d`, `%2$.0f` and `%3$s`.
 *
 * A miss returns the key in brackets (`[key]`) so missing translations are visible without
 * crashing.
 */
class ResourceStringsProvider(private val strings: MutableMap<String, String>) : StringsProvider {

    override fun get(key: String): String = strings[key] ?: "[$key]"

    override fun get(key: String, vararg args: Any): String {
        val template = strings[key] ?: return "[$key]"
        return try {
            formatTemplate(template, *args)
        } catch (_: Exception) {
            template
        }
    }

    /**
     * Clears first, so keys absent from newStrings miss and render as [key].
     */
    fun reload(newStrings: Map<String, String>) {
        strings.clear()
        strings.putAll(newStrings)
    }

    /**
     * Replaces positional `%N$.0f`, `%N$d` and `%N$s` placeholders with the supplied args;
     * numbers are written as whole numbers.
     */
    private fun formatTemplate(template: String, vararg args: Any): String {
        if (args.isEmpty()) return template
        var result = template

        for ((index, arg) in args.withIndex()) {
            val pos = index + 1
            val placeholder = "%$pos$"
            // Numbers truncate toward zero through toInt: 2.9 gives "2" and -2.9 gives "-2".
            val formatted = when (arg) {
                is Float -> arg.toInt().toString()
                is Double -> arg.toInt().toString()
                is Number -> arg.toInt().toString()
                else -> arg.toString()
            }
            // Args are substituted in order, so a placeholder inside an earlier arg's text is
            // filled by a later arg; other specifiers stay literal.
            result = result
                .replace("$placeholder.0f", formatted)
                .replace("${placeholder}d", formatted)
                .replace("${placeholder}s", formatted)
        }

        return result
    }
}

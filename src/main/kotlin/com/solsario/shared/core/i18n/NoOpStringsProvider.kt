package com.solsario.shared.core.i18n

/**
 * No-op [StringsProvider].
 *
 * - [get] returns `[key]` so a missing localization is visible in the UI.
 * - [get] with blank keys returns an empty string.
 */
public object NoOpStringsProvider : StringsProvider {
    override fun get(key: String): String = if (key.isBlank()) "" else "[$key]"

    /**
     * Args are ignored, so output always matches the single-argument overload.
     */
    override fun get(key: String, vararg args: Any): String =
        if (key.isBlank()) "" else "[$key]"
}

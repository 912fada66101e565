package com.solsario.shared.core.i18n

/**
 * Implementation that returns the key in brackets instead of a translation.
 */
object NoOpStringsProvider : StringsProvider {
    override fun get(key: String) = "[$key]"
    override fun get(key: String, vararg args: Any) = "[$key]"
}

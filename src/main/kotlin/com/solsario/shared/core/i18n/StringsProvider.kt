package com.solsario.shared.core.i18n

/**
 * Externalized string lookup for internationalization.
 */
interface StringsProvider {
    operator fun get(key: String): String
    /**
     * Same lookup as get(key), with args filled into the text found under key.
     */
    fun get(key: String, vararg args: Any): String
}

package com.solsario.shared.core.config

/**
 * Where the program finds its backend.
 *
 * The base URL is the setting PUNCH_BACKEND_URL (system property or environment variable);
 * unset, it is the backend stand-in on this machine (stubs/).
 */
class AppConfig(val environment: Environment) {
    /**
     * An unset or blank setting falls back to the local default.
     */
    val backendBaseUrl: String = setting("PUNCH_BACKEND_URL") ?: "http://localhost:8787"

    /** Riot's Data Dragon (patch versions, item icons); the setting PUNCH_DDRAGON_URL points it elsewhere. */
    val ddragonBaseUrl: String = setting("PUNCH_DDRAGON_URL") ?: "https://ddragon.leagueoflegends.com"

    /**
     * Trailing slashes are trimmed, so a value "api//" is kept as "api".
     */
    companion object {
        /** Reads a setting from the system properties, then from the environment. */
        fun setting(name: String): String? =
            (System.getProperty(name) ?: System.getenv(name))?.takeIf { it.isNotBlank() }?.trimEnd('/')
    }
}

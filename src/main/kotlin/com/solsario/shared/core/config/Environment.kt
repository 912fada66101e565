/*
 * Parses an environment name, falling back to PROD.
 */
package com.solsario.shared.core.config

enum class Environment {
    PROD,
    DEVELOP;

    companion object {
        /**
         * Case and surrounding spaces are ignored, so " Dev " gives DEVELOP; any unrecognised
         * value gives PROD.
         */
        fun fromString(value: String): Environment = when (value.trim().lowercase()) {
            "develop", "dev", "development" -> DEVELOP
            else -> PROD
        }
    }
}

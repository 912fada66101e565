/*
 * Turns a summoner spell's display name, English or Spanish, into an entry by case-insensitive
 * substring match, or UNKNOWN if nothing matches.
 */
package com.solsario.shared.core.engine.role

enum class SummonerSpell(val gameIds: Set<String>) {
    FLASH(setOf("Flash", "SummonerFlash", "Destello")),
    SMITE(setOf("Smite", "SummonerSmite", "Castigo", "Aplastar")),
    TELEPORT(setOf("Teleport", "Teletransportación")),
    EXHAUST(setOf("Exhaust", "Agotar")),
    HEAL(setOf("Heal", "Curar")),
    IGNITE(setOf("Ignite", "Prender", "Ignición")),
    BARRIER(setOf("Barrier", "Barrera")),
    GHOST(setOf("Ghost", "Fantasma")),
    CLEANSE(setOf("Cleanse", "Purificación")),
    UNKNOWN(emptySet());

    fun matches(displayName: String): Boolean =
        gameIds.any { displayName.contains(it, ignoreCase = true) }

    companion object {
        /**
         * Entries are tried in declaration order, so the first match wins; UNKNOWN's empty set
         * never matches and only serves as the fallback.
         */
        fun fromDisplayName(name: String): SummonerSpell =
            entries.firstOrNull { it.matches(name) } ?: UNKNOWN
    }
}

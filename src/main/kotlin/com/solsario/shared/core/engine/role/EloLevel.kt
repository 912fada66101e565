/*
 * Groups ranked tiers into four skill bands, each with a label listing its tiers; fromRank maps a
 * free-form rank string to a band by keyword.
 */
package com.solsario.shared.core.engine.role

enum class EloLevel(val displayName: String) {
    LOW("Iron/Bronze/Silver"),
    MID("Gold/Platinum"),
    HIGH("Emerald"),
    MASTER("Diamond+");

    companion object {
        /**
         * Null and unrecognised input both fall back to LOW, so callers always get a band.
         */
        fun fromRank(rank: String?): EloLevel {
            if (rank == null) return LOW
            // Checks are case-insensitive substring tests tried top to bottom, and the first hit
            // wins; for example "gold iv" matches GOLD and returns MID, and Spanish spellings such
            // as "Platino" are accepted too.
            return when {
                rank.contains("IRON", true) -> LOW
                rank.contains("BRONZE", true) -> LOW
                rank.contains("SILVER", true) -> LOW
                rank.contains("GOLD", true) -> MID
                rank.contains("PLATINUM", true) -> MID
                rank.contains("PLATINO", true) -> MID
                rank.contains("EMERALD", true) -> HIGH
                rank.contains("ESMERALDA", true) -> HIGH
                rank.contains("DIAMOND", true) -> MASTER
                rank.contains("DIAMANTE", true) -> MASTER
                rank.contains("MASTER", true) -> MASTER
                rank.contains("GRANDMASTER", true) -> MASTER
                rank.contains("CHALLENGER", true) -> MASTER
                else -> LOW
            }
        }
    }
}

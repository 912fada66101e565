/*
 * Builds a compact view of the active player's game state from live client data, and compares two
 * such views to decide whether anything worth reacting to has changed. fromLiveClient builds a
 * snapshot, and hasMeaningfulChange compares it against an earlier one.
 */
package com.solsario.shared.core.usecase

import com.solsario.shared.datamodels.riot.LiveClientDataDto
import com.solsario.shared.datamodels.riot.matchesActivePlayer
import kotlin.math.abs

data class GameStateSnapshot(
    val kills: Int,
    val deaths: Int,
    val baronKills: Int,
    val dragonKills: Int,
    val heraldKills: Int,
    val towerKills: Int,
    val completedItems: Set<Int>,
    val gold: Double
) {
    /**
     * Any difference in a count or in the item set is a change, but gold counts only when it moves
     * by more than 300; for example, 1000 to 1250 is ignored while 1000 to 1301 is not.
     */
    fun hasMeaningfulChange(other: GameStateSnapshot): Boolean {
        return kills != other.kills ||
            deaths != other.deaths ||
            baronKills != other.baronKills ||
            dragonKills != other.dragonKills ||
            heraldKills != other.heraldKills ||
            towerKills != other.towerKills ||
            completedItems != other.completedItems ||
            // Gold swings of 300 or less are not treated as a change
            abs(gold - other.gold) > 300
    }

    companion object {
        fun fromLiveClient(data: LiveClientDataDto): GameStateSnapshot {
            val active = data.activePlayer
            // If no player matches, kills and deaths fall back to zero and items to an empty set.
            val player = data.allPlayers.firstOrNull { it.matchesActivePlayer(active) }
            // Objective counts are totals of all matching events in the game, with no filter by
            // team or killer.
            val events = data.events?.events ?: emptyList()

            // Null item IDs are dropped, and duplicate IDs collapse into one entry in the set.
            return GameStateSnapshot(
                kills = player?.scores?.kills ?: 0,
                deaths = player?.scores?.deaths ?: 0,
                baronKills = events.count { it.eventName == "BaronKill" },
                dragonKills = events.count { it.eventName == "DragonKill" },
                heraldKills = events.count { it.eventName == "HeraldKill" },
                towerKills = events.count { it.eventName == "TurretKilled" },
                completedItems = player?.items?.mapNotNull { it.itemID }?.toSet() ?: emptySet(),
                gold = active?.currentGold ?: 0.0
            )
        }
    }
}

/*
 * Decodes one match event from a JSON object with capitalized keys, where every field is nullable
 * and defaults to null, so a missing key decodes to null instead of failing. The predicate methods
 * classify the event by comparing eventName with the companion constants. The turret methods also
 * split turretId on underscores and look for a whole tier segment. No method changes state, so
 * they can be called in any order.
 */
package com.solsario.shared.datamodels.riot

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EventDto(
    @SerialName("EventID") val eventID: Int? = null,
    @SerialName("EventName") val eventName: String? = null,
    @SerialName("EventTime") val eventTime: Double? = null,

    @SerialName("KillerName") val killerName: String? = null,
    @SerialName("VictimName") val victimName: String? = null,
    @SerialName("Assisters") val assisters: List<String>? = null,

    @SerialName("DragonType") val dragonType: String? = null,

    // i.e. "Turret_T2_L_01_A"
    // or i.e. "Turret_TOrder_L_03_A"
    @SerialName("TurretId") val turretId: String? = null,

    // i.e. "Inhib_T1_C_Barracks_A"
    @SerialName("InhibKilled") val inhibKilled: String? = null,
) {
    fun isVoidgrubKill(): Boolean {
        return (eventName == VOIDGRUB_KILL) || (eventName == VOIDGRUB_KILL_LEGACY)
    }

    fun isDragonKill(): Boolean {
        return eventName == DRAGON_KILL
    }

    fun isElementalDragonKill(): Boolean {
        // A dragon kill whose dragonType is null still counts as elemental, because null is not
        // equal to "Elder".
        return isDragonKill() && (dragonType != "Elder")
    }

    fun isElderDragonKill(): Boolean {
        return isDragonKill() && (dragonType == "Elder")
    }

    fun isHeraldKill(): Boolean {
        return eventName == HERALD_KILL
    }

    fun isBaronKill(): Boolean {
        return eventName == BARON_KILL
    }

    fun isTurretKilled(): Boolean {
        return eventName == TURRET_KILLED
    }

    fun isNexusTurretKill(): Boolean {
        if (isTurretKilled()) {
            val segments = turretId?.split("_")
            // Whole segments are compared, not substrings, so "Turret_T1_C_04_A" gives true while
            // a segment such as "004" would not; a null turretId gives false.
            return segments?.any { it.equals(NEXUS_TURRET_ID_SEGMENT) } ?: false
        }
        return false
    }

    fun isInhibKilled(): Boolean {
        return eventName == INHIB_KILLED
    }

    fun towerTier(): TowerTier {
        // The tier is encoded as one of the "_"-separated segments of the turret id
        val turretIdSegments: List<String>? = if (isTurretKilled()) {
            turretId?.split("_")
        } else {
            null
        }

        // The branches run from nexus down to outer, so if several segments match, the highest
        // tier wins. For example, "Turret_T2_L_01_A" splits into Turret, T2, L, 01 and A; only
        // "01" matches, so the result is OUTER.
        return when {
            turretIdSegments == null -> TowerTier.UNKNOWN
            turretIdSegments.any { it.equals(NEXUS_TURRET_ID_SEGMENT) } -> TowerTier.NEXUS
            turretIdSegments.any { it.equals(INHIBITOR_TURRET_ID_SEGMENT) } -> TowerTier.INHIBITOR
            turretIdSegments.any { it.equals(INNER_TURRET_ID_SEGMENT) } -> TowerTier.INNER
            turretIdSegments.any { it.equals(OUTER_TURRET_ID_SEGMENT) } -> TowerTier.OUTER
            else -> TowerTier.UNKNOWN
        }
    }

    fun isAce(): Boolean {
        return eventName == ACE
    }

    companion object {
        const val GAME_START = "GameStart"

        const val MINIONS_SPAWNING = "MinionsSpawning"

        const val FIRST_BRICK = "FirstBrick"
        const val TURRET_KILLED = "TurretKilled"

        const val INHIB_KILLED = "InhibKilled"

        const val DRAGON_KILL = "DragonKill"
        const val HERALD_KILL = "HeraldKill"
        const val BARON_KILL = "BaronKill"

        /**
         * The constant's name and its string differ; isVoidgrubKill accepts both this value and
         * VOIDGRUB_KILL_LEGACY.
         */
        const val VOIDGRUB_KILL = "HordeKill"
        const val VOIDGRUB_KILL_LEGACY = "VoidgrubKill"

        const val CHAMPION_KILL = "ChampionKill"

        const val MULTIKILL = "Multikill"
        const val ACE = "Ace"

        const val FIRST_BLOOD = "FirstBlood"

        const val GAME_END = "GameEnd"

        // example: Turret_T1_C_04_A = '04' is for Nexus
        const val NEXUS_TURRET_ID_SEGMENT = "04"
        /**
         * These values are compared with whole split segments in isNexusTurretKill and towerTier.
         */
        const val INHIBITOR_TURRET_ID_SEGMENT = "03"
        const val INNER_TURRET_ID_SEGMENT = "02"
        const val OUTER_TURRET_ID_SEGMENT = "01"
    }
}

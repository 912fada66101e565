package com.solsario.shared.datamodels.riot

import kotlinx.serialization.Serializable

@Serializable
data class EventDto(
    val EventID: Int? = null,
    val EventName: String? = null,
    val EventTime: Double? = null,

    val KillerName: String? = null,
    val VictimName: String? = null,
    val Assisters: List<String>? = null,

    val DragonType: String? = null,

    // i.e. "Turret_T2_L_01_A"
    // or i.e. "Turret_TOrder_L_03_A"
    val TurretId: String? = null,

    // i.e. "Inhib_T1_C_Barracks_A"
    val InhibKilled: String? = null,
) {
    fun isVoidgrubKill(): Boolean {
        return (EventName == VOIDGRUB_KILL) || (EventName == VOIDGRUB_KILL_LEGACY)
    }

    fun isDragonKill(): Boolean {
        return EventName == DRAGON_KILL
    }

    fun isElementalDragonKill(): Boolean {
        return isDragonKill() && (DragonType != "Elder")
    }

    fun isElderDragonKill(): Boolean {
        return isDragonKill() && (DragonType == "Elder")
    }

    fun isHeraldKill(): Boolean {
        return EventName == HERALD_KILL
    }

    fun isBaronKill(): Boolean {
        return EventName == BARON_KILL
    }

    fun isTurretKilled(): Boolean {
        return EventName == TURRET_KILLED
    }

    fun isNexusTurretKill(): Boolean {
        if (isTurretKilled()) {
            val segments = TurretId?.split("_")
            return segments?.any { it.equals(NEXUS_TURRET_ID_SEGMENT) } ?: false
        }
        return false
    }

    fun isInhibKilled(): Boolean {
        return EventName == INHIB_KILLED
    }

    fun towerTier(): TowerTier {
        // The tier is encoded as one of the "_"-separated segments of the turret id
        val turretIdSegments: List<String>? = if (isTurretKilled()) {
            TurretId?.split("_")
        } else {
            null
        }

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
        return EventName == ACE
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

        const val VOIDGRUB_KILL = "HordeKill"
        const val VOIDGRUB_KILL_LEGACY = "VoidgrubKill"

        const val CHAMPION_KILL = "ChampionKill"

        const val MULTIKILL = "Multikill"
        const val ACE = "Ace"

        const val FIRST_BLOOD = "FirstBlood"

        const val GAME_END = "GameEnd"

        // example: Turret_T1_C_04_A = '04' is for Nexus
        const val NEXUS_TURRET_ID_SEGMENT = "04"
        const val INHIBITOR_TURRET_ID_SEGMENT = "03"
        const val INNER_TURRET_ID_SEGMENT = "02"
        const val OUTER_TURRET_ID_SEGMENT = "01"
    }
}

package com.solsario.shared.core.engine.role

import com.solsario.shared.datamodels.riot.LiveClientDataDto

/**
 * Obtiene el CS del primer enemigo que cumple isLaner, o 0 si no hay ninguno.
 */
fun LiveClientDataDto.enemyLanerCreepScore(myTeam: String, laneFilter: (String?) -> Boolean): Int {
    // Only the first matching enemy counts. A missing scores block also gives 0, so a result of 0
    // cannot tell "no enemy laner" apart from "laner with no CS".
    val enemyLaner = allPlayers.firstOrNull { it.team != myTeam && laneFilter(it.position) } ?: return 0
    return enemyLaner.scores?.creepScore ?: 0
}

/**
 * [enemyLanerCreepScore] called with the match data as first argument.
 */
@JvmName("enemyLanerCreepScoreOf")
fun enemyLanerCreepScore(data: LiveClientDataDto, myTeam: String, laneFilter: (String?) -> Boolean): Int =
    data.enemyLanerCreepScore(myTeam, laneFilter)

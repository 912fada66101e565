package com.solsario.shared.core.engine.role

import com.solsario.shared.datamodels.riot.LiveClientDataDto

/**
 * Obtiene el CS del primer enemigo que cumple isLaner, o 0 si no hay ninguno.
 */
fun LiveClientDataDto.enemyLanerCreepScore(myTeam: String, isLaner: (String) -> Boolean): Int {
    val enemyLaner = allPlayers.firstOrNull { it.team != myTeam && isLaner(it.position) } ?: return 0
    return enemyLaner.scores?.creepScore ?: 0
}

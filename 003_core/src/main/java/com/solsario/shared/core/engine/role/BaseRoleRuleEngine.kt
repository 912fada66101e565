package com.solsario.shared.core.engine.role

import com.solsario.shared.datamodels.riot.LiveClientDataDto

fun evaluateTeamAdvantage(
    current: LiveClientDataDto,
    myTeam: String?,
): TeamAdvantageResult? {
    if (myTeam == null) return null
    val players = current.allPlayers
    if (players.isEmpty()) return null

    val allies = players.filter { it.team == myTeam }
    val enemies = players.filter { it.team != null && it.team != myTeam }

    val alliesAlive = allies.count { it.isDead != true }
    val enemiesAlive = enemies.count { it.isDead != true }

    val bodyAdv = alliesAlive - enemiesAlive

    val allyKills = allies.sumOf { it.scores?.kills ?: 0 }
    val enemyKills = enemies.sumOf { it.scores?.kills ?: 0 }
    val killAdv = allyKills - enemyKills

    val avgAllyLevel = allies.mapNotNull { it.level }.average()
    val avgEnemyLevel = enemies.mapNotNull { it.level }.average()
    val levelAdv = avgAllyLevel - avgEnemyLevel

    val score = (bodyAdv * 3) + (killAdv / 5) + (levelAdv * 2).toInt()

    val advantage = when {
        score > 3 -> TeamAdvantage.AHEAD
        score < -3 -> TeamAdvantage.BEHIND
        else -> TeamAdvantage.NEUTRAL
    }

    return TeamAdvantageResult(
        score = score,
        advantage = advantage,
        bodyAdvantage = bodyAdv,
        killAdvantage = killAdv,
        levelAdvantage = levelAdv,
    )
}

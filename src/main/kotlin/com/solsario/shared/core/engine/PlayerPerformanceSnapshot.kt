/*
 * Holds one moment's kills, deaths, assists, CS and level for the player and the enemy, tagged
 * with game time, role and elo.
 */
package com.solsario.shared.core.engine

import com.solsario.shared.core.engine.role.EloLevel

/**
 * objectivesSecured and teamKills default to zero when not given.
 */
data class PlayerPerformanceSnapshot(
    val gameTime: Double,
    val myKills: Int,
    val myDeaths: Int,
    val myAssists: Int,
    val myCS: Int,
    val myLevel: Int,
    val enemyKills: Int,
    val enemyDeaths: Int,
    val enemyAssists: Int,
    val enemyCS: Int,
    val enemyLevel: Int,
    val role: String,
    val elo: EloLevel,
    val objectivesSecured: Int = 0,
    val teamKills: Int = 0
)

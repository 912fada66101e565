/*
 * Serializable record of one enemy player's champion, kills, deaths, assists and level.
 */
package com.solsario.shared.datamodels.advice

import kotlinx.serialization.Serializable

/**
 * Numeric fields missing from input decode as zero counts and level one.
 */
@Serializable
data class EnemyPlayerStatDto(
    val championName: String,
    val kills: Int = 0,
    val deaths: Int = 0,
    val assists: Int = 0,
    val level: Int = 1,
)

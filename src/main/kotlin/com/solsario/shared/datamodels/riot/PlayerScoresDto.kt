/*
 * Serializable per-player kills, deaths, assists, creep score and ward score; each defaults to
 * zero when absent.
 */
package com.solsario.shared.datamodels.riot

import kotlinx.serialization.Serializable

@Serializable
data class PlayerScoresDto(
    val kills: Int = 0,
    val deaths: Int = 0,
    val assists: Int = 0,
    val creepScore: Int = 0,
    val wardScore: Double = 0.0
)

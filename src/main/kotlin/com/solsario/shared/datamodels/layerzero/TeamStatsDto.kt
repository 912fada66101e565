/*
 * Serializable team totals: gold as a Double, plus tower, dragon and baron counts.
 */
package com.solsario.shared.datamodels.layerzero

import kotlinx.serialization.Serializable

@Serializable
data class TeamStatsDto(
    val teamTotalGold: Double,
    val towerCount: Int,
    val dragonCount: Int,
    val baronCount: Int
)

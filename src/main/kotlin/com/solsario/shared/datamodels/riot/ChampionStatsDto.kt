/*
 * Serializable health pair for a champion; each value reads 0.0 when absent.
 */
package com.solsario.shared.datamodels.riot

import kotlinx.serialization.Serializable

@Serializable
data class ChampionStatsDto(
    val currentHealth: Double = 0.0,
    val maxHealth: Double = 0.0
)

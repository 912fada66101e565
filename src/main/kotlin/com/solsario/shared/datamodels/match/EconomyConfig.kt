package com.solsario.shared.datamodels.match

import kotlinx.serialization.Serializable

/** Starting resources and gain multipliers of a mode. */
@Serializable
data class EconomyConfig(
    val startingLevel: Int,
    val startingGold: Double,
    val hasStartingItems: Boolean,
    val xpMultiplier: Double,
    val goldMultiplier: Double,
    val hasCatchUpXp: Boolean,
    val catchUpXpBonus: Double,
    val catchUpGoldBonus: Double
)

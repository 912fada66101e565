package com.solsario.shared.datamodels.match

import kotlinx.serialization.Serializable

/** Turret plating and turret rules of a mode. */
@Serializable
data class TowerConfig(
    val platesFallSeconds: Double,
    val firstTowerBonusSeconds: Double,
    val hasTowerDecay: Boolean,
    val towerDecaySeconds: Double
)

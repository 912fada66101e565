package com.solsario.shared.datamodels.match

import kotlinx.serialization.Serializable

/** Minion wave timing of a mode. */
@Serializable
data class MinionConfig(
    val firstWaveSeconds: Double,
    val waveIntervalSeconds: Double,
    val cannonIntervalSeconds: Double,
    val superMinionSeconds: Double,
    val waveTravelSeconds: Double,
    val cannonWaveEvery: Int,
    val minionSpeedBonus: Double
)

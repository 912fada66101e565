package com.solsario.shared.datamodels.match

import kotlinx.serialization.Serializable

/** Jungle camp timing of a mode. */
@Serializable
data class JungleConfig(
    val campFirstSpawnSeconds: Double,
    val scuttleRespawnSeconds: Double,
    val campRespawnSeconds: Double,
    val midGameSeconds: Double,
    val lateGameSeconds: Double
)

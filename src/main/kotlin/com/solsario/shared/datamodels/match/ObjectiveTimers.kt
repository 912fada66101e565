package com.solsario.shared.datamodels.match

import kotlinx.serialization.Serializable

/** Spawn and respawn times of the epic monsters (s). */
@Serializable
data class ObjectiveTimers(
    val dragonFirstSpawnSeconds: Double,
    val dragonRespawnSeconds: Double,
    val dragonsForSoul: Int,
    val maxDragons: Int,
    val elderSpawnRule: String,
    val elderRespawnSeconds: Double,
    val voidgrubsFirstSpawnSeconds: Double,
    val voidgrubsDespawnSeconds: Double,
    val voidgrubsLastSpawnSeconds: Double,
    val heraldFirstSpawnSeconds: Double,
    val heraldDespawnSeconds: Double,
    val baronFirstSpawnSeconds: Double,
    val baronRespawnSeconds: Double,
    val baronBuffSeconds: Double,
    val elderBuffSeconds: Double
)

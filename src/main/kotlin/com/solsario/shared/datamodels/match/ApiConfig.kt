package com.solsario.shared.datamodels.match

import kotlinx.serialization.Serializable

/** Pacing of the backend calls for a mode (game seconds). */
@Serializable
data class ApiConfig(
    val llmCallCooldownSeconds: Double,
    val periodicCheckSeconds: Double,
    val maxCoachingGameTimeSeconds: Double,
    val roleReadyThreshold: Double,
    val firstTowerFallbackSeconds: Double
)

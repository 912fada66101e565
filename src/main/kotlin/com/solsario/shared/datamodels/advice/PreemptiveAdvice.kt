package com.solsario.shared.datamodels.advice

import kotlinx.serialization.Serializable

/**
 * Advice prepared ahead by the backend, spoken when its [trigger] fires
 * (DRAGON_SPAWN, HERALD_SPAWN, BARON_SPAWN, VOIDGRUB_SPAWN, SPIKE_LEVEL_6, HIGH_GOLD).
 */
@Serializable
data class PreemptiveAdvice(
    val trigger: String,
    val voiceSummary: String,
    val expiresAtGameTime: Double? = null
)

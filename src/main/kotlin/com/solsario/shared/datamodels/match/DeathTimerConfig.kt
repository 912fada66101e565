package com.solsario.shared.datamodels.match

import kotlinx.serialization.Serializable

/** Death timers: a fixed table per level, or the formula's base and growth. */
@Serializable
data class DeathTimerConfig(
    val fixedDeathTimes: List<Int>?,
    val scalingStartSeconds: Double,
    val scalingPerMinute: Double,
    val maxScalingPercent: Double
)

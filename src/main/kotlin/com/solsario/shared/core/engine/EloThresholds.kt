package com.solsario.shared.core.engine

/**
 * ELO-specific comparison thresholds for the death, KDA, CS, gold, level and assist metrics.
 */
internal data class EloThresholds(
    val deathThreshold: Int,
    val kdaThreshold: Double,
    val csThreshold: Double,
    val goldThreshold: Double,
    val levelThreshold: Double,
    val assistThreshold: Double,
)

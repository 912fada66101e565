package com.solsario.shared.datamodels.match

import kotlinx.serialization.Serializable

/** Game times (s) where the early and the mid game end. */
@Serializable
data class PhaseThresholds(
    val earlyEndSeconds: Double,
    val midEndSeconds: Double
)

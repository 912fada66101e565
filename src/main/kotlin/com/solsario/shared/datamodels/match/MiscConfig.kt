package com.solsario.shared.datamodels.match

import kotlinx.serialization.Serializable

/** Other timing rules of a mode. */
@Serializable
data class MiscConfig(
    val recallIntervalSeconds: Double,
    val wardCooldownSeconds: Double,
    val laneSwapCount: Int,
    val surrenderSeconds: Double,
    val longGameSeconds: Double,
    val hasRoleQuests: Boolean,
    val itemSlotsTracked: Int
)

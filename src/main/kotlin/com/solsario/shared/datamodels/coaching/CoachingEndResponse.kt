package com.solsario.shared.datamodels.coaching

import kotlinx.serialization.Serializable

/**
 * Today's coaching time and the daily cap, answered by coaching start and end.
 */
@Serializable
data class CoachingEndResponse(
    val dailyAccumulatedMs: Long,
    val dailyCapMs: Long
)

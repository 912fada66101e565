/*
 * Serializable pair: today's accumulated coaching milliseconds and the daily cap.
 */
package com.solsario.shared.datamodels.coaching

import kotlinx.serialization.Serializable

@Serializable
data class CoachingQuotaResponse(
    val dailyAccumulatedMs: Long,
    val dailyCapMs: Long
)

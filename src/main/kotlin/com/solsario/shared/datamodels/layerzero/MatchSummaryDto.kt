/*
 * Serializable snapshot at a trigger event; engineInsights defaults to empty when absent.
 */
package com.solsario.shared.datamodels.layerzero

import kotlinx.serialization.Serializable

@Serializable
data class MatchSummaryDto(
    val triggerEvent: AIEventTrigger,
    val gameTime: Double,
    val teamStats: TeamStatsDto,
    val engineInsights: List<String> = emptyList()
)

/*
 * Holds a team's advantage score, its label and the body, kill and level differences.
 */
package com.solsario.shared.core.engine.role

data class TeamAdvantageResult(
    val score: Int,
    val advantage: TeamAdvantage,
    val bodyAdvantage: Int,
    val killAdvantage: Int,
    val levelAdvantage: Double
)

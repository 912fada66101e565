package com.solsario.shared.core.engine

/**
 * Outcome of [UnderperformanceScoringEngine.evaluate]: the composite score, its severity and the
 * two largest deficits, with the raw metrics behind them.
 */
data class UnderperformanceResult(
    val compositeScore: Double,
    val severity: UnderperformanceSeverity,
    val topDeficits: List<String>,
    val deathsCount: Int,
    val kdaRatio: Double,
    val csPerMin: Double,
    val goldDeficitEstimate: Double,
)

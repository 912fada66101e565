/*
 * Carries the evaluator's two mode flags and its listed worst metrics.
 */
package com.solsario.shared.core.engine

data class PerformanceFlags(
    val recoveryMode: Boolean = false,
    val snowballMode: Boolean = false,
    val worstMetrics: List<String> = emptyList(),
)

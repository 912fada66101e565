/*
 * Immutable pair of daily accumulated seconds and a daily cap: 0 and 1800 seconds (30 minutes)
 * unless given.
 */
package com.solsario.shared.core.usecase

data class QuotaState(
    val dailyAccumulatedSec: Int = 0,
    val dailyCapSec: Int = 1800
)

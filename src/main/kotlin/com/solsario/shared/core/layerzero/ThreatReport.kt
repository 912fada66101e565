package com.solsario.shared.core.layerzero

/**
 * Situation assessment: damage-type and crowd-control counts with a text summary.
 */
data class ThreatReport(
    val adCount: Int = 0,
    val apCount: Int = 0,
    val tankCount: Int = 0,
    val hybridCount: Int = 0,
    val highCcCount: Int = 0,
    val isHeavyAD: Boolean = false,
    val isHeavyAP: Boolean = false,
    val isHeavyCC: Boolean = false,
    val summary: String
)

/*
 * Builds a fixed tuning preset for each EloLevel through a companion factory. From LOW to MASTER
 * the cooldown multiplier and the gold-back and idle thresholds fall, and the tracking window
 * widens.
 */
package com.solsario.shared.core.engine.role

/**
 * Config de ajustes por elo.
 */
data class EloTuningConfig(
    val elo: EloLevel,
    val cooldownMultiplier: Double,
    val goldBackThreshold: Double,
    val idleThresholdSeconds: Double,
    val trackingWindowStart: Double,
    val trackingWindowEnd: Double,
    val enableAdvancedRules: Boolean,
    val csLeadThreshold: Int = 12,
    val csDeficitThreshold: Int = 15
) {
    companion object {
        /**
         * The when has no else branch, so adding an EloLevel value without a branch fails to
         * compile. Each call returns a new instance.
         */
        fun forElo(elo: EloLevel): EloTuningConfig = when (elo) {
            // Only LOW turns advanced rules off and overrides the CS thresholds (20/25 instead of
            // the default 12/15). Its window is 200–220, 20 wide.
            EloLevel.LOW -> EloTuningConfig(
                elo = elo,
                cooldownMultiplier = 1.5,
                goldBackThreshold = 1800.0,
                idleThresholdSeconds = 120.0,
                trackingWindowStart = 200.0,
                trackingWindowEnd = 220.0,
                enableAdvancedRules = false,
                csLeadThreshold = 20,
                csDeficitThreshold = 25
            )
            // MID is the neutral 1.0 multiplier, with a window of 170–240, 70 wide.
            EloLevel.MID -> EloTuningConfig(
                elo = elo,
                cooldownMultiplier = 1.0,
                goldBackThreshold = 1500.0,
                idleThresholdSeconds = 90.0,
                trackingWindowStart = 170.0,
                trackingWindowEnd = 240.0,
                enableAdvancedRules = true
            )
            // HIGH has a window of 150–260, 110 wide.
            EloLevel.HIGH -> EloTuningConfig(
                elo = elo,
                cooldownMultiplier = 0.8,
                goldBackThreshold = 1400.0,
                idleThresholdSeconds = 75.0,
                trackingWindowStart = 150.0,
                trackingWindowEnd = 260.0,
                enableAdvancedRules = true
            )
            // MASTER has the lowest thresholds and the widest window, 130–280, 150 wide.
            EloLevel.MASTER -> EloTuningConfig(
                elo = elo,
                cooldownMultiplier = 0.6,
                goldBackThreshold = 1300.0,
                idleThresholdSeconds = 60.0,
                trackingWindowStart = 130.0,
                trackingWindowEnd = 280.0,
                enableAdvancedRules = true
            )
        }
    }
}

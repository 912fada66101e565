package com.solsario.shared.core.engine

import com.solsario.shared.core.engine.role.EloLevel
import kotlin.math.max
import kotlin.math.min

// ============================================================================
// UNDERPERFORMANCE SCORING ENGINE
// ============================================================================
//
// PURPOSE: Reads game state → scores player health → identifies weaknesses.
//
// Thresholds vary per ELO; the CS threshold is relaxed in the late game.
//
// SUB-SCORES (each capped at its weight):
//   DEATH_PERFORMANCE    (35) — Deaths normalized by the ELO death threshold
//   KDA_PERFORMANCE      (20) — (Kills + assists) / deaths vs ELO baseline
//   CS_PERFORMANCE            — CS/min scaled by role importance:
//                                  JUNGLE=10, SUPPORT=0, others=15
//   GOLD_PERFORMANCE     (15) — Estimated gold deficit vs enemy lane opponent
//   OBJECTIVE_CONTROL    (20) — Jungle only: no objectives secured after grace period
//   ASSIST_PARTICIPATION (20) — Support only: assists vs team kills
//   LEVEL_PERFORMANCE         — Level deficit vs enemy laner:
//                                  TOP/MID=15, others=10
//
// ============================================================================

class UnderperformanceScoringEngine {

    private companion object {
        // Late-game threshold (in seconds): from 25 min on, CS matters less
        private const val LATE_GAME_START = 1500.0

        // Late-game threshold multipliers
        private const val LATE_GAME_CS_RELAX = 0.7

        // Number of seconds in a minute
        private const val SECONDS_PER_MINUTE = 60.0

        // Minimum ratio denominator to avoid division by zero
        private const val MIN_RATIO_DENOMINATOR = 0.01

        // Minimum cs ratio floor
        private const val CS_RATIO_FLOOR = 0.1

        // Sub-score weights
        private const val DEATH_WEIGHT = 35.0
        private const val KDA_WEIGHT = 20.0
        private const val GOLD_WEIGHT = 15.0
        private const val OBJECTIVE_WEIGHT = 20.0
        private const val ASSIST_WEIGHT = 20.0

        // Gold estimation constants (approximate gold value per action)
        private const val GOLD_PER_CS = 20.0
        private const val GOLD_PER_KILL = 300.0
        private const val GOLD_PER_ASSIST = 150.0

        // Objective grace period (seconds): below this, objectives are not evaluated
        private const val OBJECTIVE_GRACE_PERIOD = 300.0

        // Deficit thresholds for identifying top deficits
        private const val DEATH_DEFICIT_THRESHOLD = 30.0
        private const val GOLD_DEFICIT_THRESHOLD = 12.0
        private const val OBJECTIVE_DEFICIT_THRESHOLD = 15.0
        private const val ASSIST_DEFICIT_THRESHOLD = 15.0
        private const val LEVEL_DEFICIT_RATIO = 0.8
        private const val CS_DEFICIT_RATIO = 0.7

        // Severity score bands
        private const val SNOWBALL_MAX_SCORE = 15.0
        private const val ON_TRACK_MAX_SCORE = 39.0
        private const val CAUTION_MAX_SCORE = 59.0

        // String formatting constants
        private const val DECIMAL_SCALE = 10L
    }

    /**
     * Bundles the sub-scores so describeDeficits can compare each one against its own label
     * cutoff.
     */
    private data class DeficitScores(
        val death: Double, val gold: Double,
        val objective: Double, val assist: Double,
        val level: Double, val cs: Double
    )

    // ================================================================
    // MAIN EVALUATION — COMPOSITIONAL SCORER
    // Sub-scores return 0 when the player is performing at or above threshold
    // (the death score scales linearly with deaths).
    // Only genuine underperformance raises the composite score.
    // ================================================================

    fun evaluate(snapshot: PlayerPerformanceSnapshot): UnderperformanceResult {
        /**
         * Late game starts at exactly 1500 s (25:00). From then on only the CS threshold changes.
         */
        val thresholds = thresholdsFor(snapshot.elo, snapshot.gameTime >= LATE_GAME_START)

        /**
         * Deaths are floored at 1, so a deathless 3/0/4 line gives a KDA of 7.0 instead of
         * dividing by zero.
         */
        val kda = (snapshot.myKills + snapshot.myAssists).toDouble() / max(snapshot.myDeaths, 1).toDouble()
        /**
         * Converts CS per second into CS per minute. For example, 150 CS at 900 s gives 10.0.
         */
        val csPerMin = (snapshot.myCS.toDouble() / snapshot.gameTime) * SECONDS_PER_MINUTE
        /**
         * A positive value means behind the lane opponent. A negative value means ahead of them.
         */
        val goldDeficit = estimatedGoldDeficit(snapshot)
        /**
         * Only a level deficit counts. Being ahead in levels gives 0, never a negative value.
         */
        val levelDeficit = max(0.0, snapshot.enemyLevel.toDouble() - snapshot.myLevel.toDouble())

        /**
         * Role strings are matched exactly. An unrecognised role gets a CS weight of 15 and a
         * level weight of 10.
         */
        val csWeight = csWeightFor(snapshot.role)
        val levelWeight = levelWeightFor(snapshot.role)

        // === COMPOSITIONAL SUB-SCORES ===
        // Each returns 0 when OK, positive when underperforming.
        // Death: linear, capped at weight
        val deathScore = min(DEATH_WEIGHT, snapshot.myDeaths.toDouble() / thresholds.deathThreshold * DEATH_WEIGHT)
        // KDA: returns 0 when KDA >= threshold
        val kdaScore = subScore(kda, thresholds.kdaThreshold, KDA_WEIGHT, true)
        // CS: role-weighted. SUPPORT gets 0 weight. Returns 0 when CS >= threshold.
        val csScore = if (csWeight == 0.0) 0.0
                        else subScore(csPerMin, thresholds.csThreshold, csWeight, true, CS_RATIO_FLOOR)
        // Gold: returns 0 when gold deficit <= threshold
        val goldScore = subScore(goldDeficit, thresholds.goldThreshold, GOLD_WEIGHT, false)
        // Level: role-weighted (Top/Mid = 15, others = 10). Returns 0 when level deficit <= threshold.
        val lvlScore = subScore(levelDeficit, thresholds.levelThreshold, levelWeight, false)
        // Objective: returns 0 during grace period or for non-Jungle
        val objScore = objectiveScore(snapshot)
        // Assist: role-weighted (only Support). Returns 0 when assist participation >= threshold.
        val assistPart = assistParticipation(snapshot)
        /**
         * Assist participation feeds the score only for SUPPORT. For every other role the computed
         * value is ignored.
         */
        val assistScore = if (snapshot.role == "SUPPORT")
            subScore(assistPart, thresholds.assistThreshold, ASSIST_WEIGHT, true)
        else 0.0

        // Weighted composite:
        val compositeScore = deathScore + kdaScore + csScore + goldScore + lvlScore + objScore + assistScore

        // Build deficit descriptions for topDeficits field
        val deficits = describeDeficits(
            snapshot,
            DeficitScores(deathScore, goldScore, objScore, assistScore, lvlScore, csScore),
            csWeight, csPerMin, goldDeficit, levelDeficit
        )

        /**
         * The maximum composite depends on role: TOP/MID 100, JUNGLE 110, SUPPORT 100, others 95.
         * The severity bands are the same for all roles. topDeficits keeps the first two labels in
         * the order they are checked.
         */
        return UnderperformanceResult(
            compositeScore = compositeScore,
            severity = severityFor(compositeScore, goldDeficit, thresholds.goldThreshold),
            topDeficits = deficits.take(2),
            deathsCount = snapshot.myDeaths,
            kdaRatio = kda,
            csPerMin = csPerMin,
            goldDeficitEstimate = goldDeficit
        )
    }

    // ================================================================
    // THRESHOLD LOOKUP — base per ELO, CS threshold relaxed in late game
    // ================================================================

    private fun thresholdsFor(elo: EloLevel, isLateGame: Boolean): EloThresholds {
        // Only the CS threshold is relaxed. For example, MID's 4.5 CS/min becomes 3.15 from 25:00.
        val csRelax = if (isLateGame) LATE_GAME_CS_RELAX else 1.0
        return when (elo) {
            // Arguments follow EloThresholds: deaths, KDA, CS/min, gold, level deficit, assist
            // participation. Every threshold gets stricter as ELO rises.
            EloLevel.LOW -> EloThresholds(4, 0.5, 3.5 * csRelax, 900.0, 2.0, 0.2)
            EloLevel.MID -> EloThresholds(3, 0.6, 4.5 * csRelax, 800.0, 2.0, 0.25)
            EloLevel.HIGH -> EloThresholds(3, 0.8, 5.5 * csRelax, 600.0, 1.5, 0.3)
            EloLevel.MASTER -> EloThresholds(2, 1.0, 6.5 * csRelax, 500.0, 1.0, 0.35)
        }
    }

    private fun estimatedGoldDeficit(s: PlayerPerformanceSnapshot): Double {
        // Rough gold gap: 20 fewer CS, one fewer kill and two fewer assists give 400 + 300 + 300 =
        // 1000.
        val csDeficit = (s.enemyCS - s.myCS).toDouble() * GOLD_PER_CS
        val killDeficit = (s.enemyKills - s.myKills).toDouble() * GOLD_PER_KILL
        val assistDeficit = (s.enemyAssists - s.myAssists).toDouble() * GOLD_PER_ASSIST
        return csDeficit + killDeficit + assistDeficit
    }

    private fun csWeightFor(role: String): Double = when (role) {
        "SUPPORT" -> 0.0
        "JUNGLE" -> 10.0
        else -> 15.0
    }

    private fun levelWeightFor(role: String): Double = when (role) {
        "TOP", "MID" -> 15.0
        else -> 10.0
    }

    private fun objectiveScore(s: PlayerPerformanceSnapshot): Double = when {
        s.role != "JUNGLE" -> 0.0
        // All-or-nothing. Past 300 s with zero objectives secured, the score is the full 20. One
        // objective clears it.
        s.objectivesSecured == 0 && s.gameTime > OBJECTIVE_GRACE_PERIOD -> OBJECTIVE_WEIGHT
        else -> 0.0
    }

    private fun assistParticipation(s: PlayerPerformanceSnapshot): Double = if (s.teamKills > 0) {
        s.myAssists.toDouble() / s.teamKills.toDouble()
    } else {
        // With zero team kills, participation is 1.0. That is above every ELO assist threshold, so
        // no score is added.
        1.0
    }

    // ================================================================
    // SUB-SCORE HELPER: compute compositional score
    // Returns 0 when performance meets/exceeds threshold (GOOD for higher-is-better,
    // GOOD for lower-is-better when below). Only ramps up when underperforming.
    // ================================================================

    private fun subScore(
        value: Double,
        threshold: Double,
        weight: Double,
        higherIsBetter: Boolean,
        minRatioValue: Double = MIN_RATIO_DENOMINATOR
    ): Double {
        // A value exactly at the threshold counts as meeting it.
        val isUnderperforming = if (higherIsBetter) {
            value < threshold
        } else {
            value > threshold
        }

        if (!isUnderperforming) return 0.0

        val ratio = if (higherIsBetter) {
            // Higher-is-better ratio. With a MID KDA threshold of 0.6, a KDA of 0.4 gives ratio
            // 1.5 and a score of 10 of 20. A value of 0 falls back to the floor (0.01, or 0.1 for
            // CS), which always hits the cap.
            threshold / max(value, minRatioValue)
        } else {
            // Lower-is-better ratio. A gold deficit of 1200 against 800 gives ratio 1.5, which
            // scores 7.5 of 15. The division relies on the threshold being positive, as all ELO
            // values are.
            value / threshold
        }

        // The score reaches the full weight once the ratio reaches 2.
        return min(weight, (ratio - 1.0) * weight)
    }

    // ================================================================
    // DEFICIT DESCRIPTION — identifies top deficit labels for coaching
    // ================================================================

    private fun describeDeficits(
        s: PlayerPerformanceSnapshot,
        scores: DeficitScores,
        csWeight: Double,
        csPerMin: Double,
        goldDeficit: Double,
        levelDeficit: Double
    ): List<String> {
        // Check order sets priority, because only the first two labels survive take(2).
        val deficits = mutableListOf<String>()
        // The death score reaches 30 only at 6/7 of the ELO death threshold. At MID (3), two
        // deaths score 23.3 and three or more score the full 35.
        if (scores.death >= DEATH_DEFICIT_THRESHOLD) deficits.add("${s.myDeaths} deaths")
        // A score of 12 of 15 needs a deficit of at least 1.8× the threshold, which is 1440 g at
        // MID. The shown amount is truncated, not rounded.
        if (scores.gold >= GOLD_DEFICIT_THRESHOLD) deficits.add("-${goldDeficit.toInt()}g behind")
        // The objective score is either 0 or 20, so any nonzero value produces this label.
        if (scores.objective >= OBJECTIVE_DEFICIT_THRESHOLD) deficits.add("0 objectives secured")
        // A score of 15 of 20 means participation at or below threshold/1.75. At MID (0.25) that
        // is about 0.143.
        if (scores.assist >= ASSIST_DEFICIT_THRESHOLD) deficits.add("low assist participation")
        // This needs a deficit of at least 1.8× the level threshold. At MID (2) that is 4 levels,
        // since the deficit is a whole number.
        if (scores.level >= levelWeightFor(s.role) * LEVEL_DEFICIT_RATIO) deficits.add("-${levelDeficit.toInt()} levels behind")
        // This means CS/min at or below threshold/1.7. SUPPORT is skipped because its CS weight is
        // 0.
        if (csWeight > 0 && scores.cs >= csWeight * CS_DEFICIT_RATIO) {
            deficits.add("low CS (${formatOneDecimal(csPerMin)}/min)")
        }
        return deficits
    }

    // Snowballing requires a low score and a gold lead of at least the ELO gold threshold
    private fun severityFor(compositeScore: Double, goldDeficit: Double, goldThreshold: Double) = when {
        // A deficit of -threshold or lower is a lead of at least that much, e.g. 800 g at MID. A
        // score of 15 or below without that lead falls through to ON_TRACK.
        compositeScore <= SNOWBALL_MAX_SCORE && goldDeficit <= -goldThreshold -> UnderperformanceSeverity.SNOWBALLING
        compositeScore <= ON_TRACK_MAX_SCORE -> UnderperformanceSeverity.ON_TRACK
        compositeScore <= CAUTION_MAX_SCORE -> UnderperformanceSeverity.CAUTION
        else -> UnderperformanceSeverity.SEVERE
    }

    private fun formatOneDecimal(value: Double): String {
        // Truncates instead of rounding, so 6.78 becomes "6.7".
        val whole = (value * DECIMAL_SCALE).toLong()
        val fraction = (if (whole < 0) -whole else whole) % DECIMAL_SCALE
        return "${whole / DECIMAL_SCALE}.$fraction"
    }
}

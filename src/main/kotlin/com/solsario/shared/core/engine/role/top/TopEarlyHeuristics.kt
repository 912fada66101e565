/*
 * Builds the top-lane advice list for the early game on each call. evaluate runs six rule checks
 * in a fixed order and keeps only the ones that return advice. Repeatable rules are throttled by a
 * shared map of the last time each fired, and one-shot rules by a set of rule ids. The voidgrub
 * rule hands its work to a VoidgrubGate, which holds its own state. reset clears all three stores,
 * so a new game starts with every rule able to fire again.
 */
package com.solsario.shared.core.engine.role.top

import com.solsario.shared.core.engine.role.EloTuningConfig
import com.solsario.shared.core.engine.role.GamePhase
import com.solsario.shared.core.engine.role.ObjectiveTimings
import com.solsario.shared.core.engine.role.RoleAdvice
import com.solsario.shared.core.engine.role.VoidgrubGate
import com.solsario.shared.core.engine.role.enemyLanerCreepScore
import com.solsario.shared.core.i18n.StringsProvider
import com.solsario.shared.datamodels.riot.AdviceType
import com.solsario.shared.datamodels.riot.LiveClientDataDto
import com.solsario.shared.datamodels.riot.matchesActivePlayer

/**
 * TopEarlyHeuristics — EARLY phase rules for TOP lane.
 */
class TopEarlyHeuristics(private val strings: StringsProvider) {

    /**
     * Rule ids that have fired once and stay silent until reset; only the scuttle and gank-warning
     * rules use it.
     */
    private val firedOnce = mutableSetOf<String>()
    /**
     * Last gameTime at which each cooldown-throttled rule emitted advice, keyed by rule id.
     */
    private val cooldowns = mutableMapOf<String, Double>()
    private val voidgrubGate = VoidgrubGate(RULE_VOIDGRUBS, strings, MACRO_COOLDOWN)

    fun evaluate(
        current: LiveClientDataDto,
        gameTime: Double,
        eloTuning: EloTuningConfig?,
        objectiveTimings: ObjectiveTimings
    ): List<RoleAdvice> {
        // The order of the calls sets the order of the returned list; an empty list means no rule
        // applied on this call.
        val results = mutableListOf<RoleAdvice>()
        evaluateTracking(gameTime, eloTuning)?.let { results.add(it) }
        evaluatePressure(current, gameTime, eloTuning)?.let { results.add(it) }
        evaluateScuttle(current, gameTime, objectiveTimings)?.let { results.add(it) }
        evaluateFirstBack(current, gameTime, eloTuning)?.let { results.add(it) }
        evaluateGankWarning(gameTime)?.let { results.add(it) }
        evaluateVoidgrubs(current, gameTime, objectiveTimings)?.let { results.add(it) }
        return results
    }

    /**
     * Hands out the live map behind a read-only type, so callers see later updates without calling
     * again.
     */
    fun getCooldowns(): Map<String, Double> = cooldowns

    fun reset() {
        firedOnce.clear()
        cooldowns.clear()
        voidgrubGate.reset()
    }

    /**
     * A rule that has never fired is not on cooldown; for example, fired at 130, it is still
     * blocked at 249 (gap 119) and free again at 250.
     */
    private fun isOnCooldown(ruleId: String, gameTime: Double): Boolean =
        cooldowns[ruleId]?.let { gameTime - it < MACRO_COOLDOWN } ?: false

    private fun setCooldown(ruleId: String, gameTime: Double) { cooldowns[ruleId] = gameTime }

    private fun evaluateTracking(gameTime: Double, eloTuning: EloTuningConfig?): RoleAdvice? {
        if (!GamePhase.isPhaseActive(gameTime, GamePhase.EARLY)) return null
        // Tuning can move the window; with no tuning config the window is 120 to 240.
        val start = eloTuning?.trackingWindowStart ?: TRACKING_START
        val end = eloTuning?.trackingWindowEnd ?: TRACKING_END
        if (gameTime < start || gameTime > end) return null
        if (isOnCooldown(RULE_TRACKING, gameTime)) return null
        setCooldown(RULE_TRACKING, gameTime)
        return RoleAdvice(RULE_TRACKING, strings.get("top_tracking"), AdviceType.INFO, 80)
    }

    private fun evaluatePressure(
        current: LiveClientDataDto, gameTime: Double, eloTuning: EloTuningConfig?
    ): RoleAdvice? {
        // The cooldown is set only when advice is emitted, so a CS gap inside both thresholds is
        // checked again on the next call.
        if (isOnCooldown(RULE_PRESSURE, gameTime)) return null
        if (!GamePhase.isPhaseActive(gameTime, GamePhase.EARLY)) return null
        if (gameTime < PRESSURE_START) return null

        val myPlayer = current.allPlayers.find {
            matchesActivePlayer(it, current.activePlayer)
        } ?: return null
        val myTeam = myPlayer.team ?: return null
        // A player with no scores counts as 0 CS.
        val myCs = myPlayer.scores?.creepScore ?: 0
        val enemyCs = enemyLanerCreepScore(current, myTeam) { pos -> pos == "TOP" || pos == "TOP_LANE" }

        // With the default thresholds, 40 vs 25 gives 15 ≥ 12, which is a lead message with 15. 20
        // vs 36 gives -16 ≤ -15, which is a deficit message with 16.
        val csDiff = myCs - enemyCs
        val csLeadThreshold = eloTuning?.csLeadThreshold ?: 12
        val csDeficitThreshold = eloTuning?.csDeficitThreshold ?: 15

        return when {
            csDiff >= csLeadThreshold -> {
                setCooldown(RULE_PRESSURE, gameTime)
                RoleAdvice(RULE_PRESSURE, strings.get("top_pressure_lead", csDiff), AdviceType.INFO, 70)
            }
            csDiff <= -csDeficitThreshold -> {
                setCooldown(RULE_PRESSURE, gameTime)
                RoleAdvice(RULE_PRESSURE, strings.get("top_pressure_deficit", -csDiff), AdviceType.DANGER, 75)
            }
            else -> null
        }
    }

    private fun evaluateScuttle(
        current: LiveClientDataDto, gameTime: Double, objectiveTimings: ObjectiveTimings
    ): RoleAdvice? {
        if (!GamePhase.isPhaseActive(gameTime, GamePhase.EARLY)) return null
        val spawn = objectiveTimings.scuttleFirstSpawn
        // The window is anchored to the configured first scuttle spawn; a spawn at 210 gives a
        // window of 175 to 245.
        if (gameTime < spawn + SCRUTTLE_PRE_OFFSET || gameTime > spawn + SCRUTTLE_POST_OFFSET) return null
        // Once the id is added, this rule returns null on every later call until reset.
        if (firedOnce.contains(RULE_SCUTTLE)) return null
        firedOnce.add(RULE_SCUTTLE)

        val myPlayer = current.allPlayers.find {
            matchesActivePlayer(it, current.activePlayer)
        } ?: return null
        val myTeam = myPlayer.team ?: return null
        val myCs = myPlayer.scores?.creepScore ?: 0
        val enemyCs = enemyLanerCreepScore(current, myTeam) { pos -> pos == "TOP" || pos == "TOP_LANE" }

        // Equal CS counts as not behind, so it gets the plain scuttle advice.
        return if (myCs >= enemyCs) {
            RoleAdvice(RULE_SCUTTLE, strings.get("top_scuttle"), AdviceType.INFO, 75)
        } else {
            RoleAdvice(RULE_SCUTTLE, strings.get("top_scuttle_caution"), AdviceType.INFO, 70)
        }
    }

    private fun evaluateFirstBack(
        current: LiveClientDataDto, gameTime: Double, eloTuning: EloTuningConfig?
    ): RoleAdvice? {
        if (!GamePhase.isPhaseActive(gameTime, GamePhase.EARLY)) return null
        if (gameTime < FIRST_BACK_START || gameTime > FIRST_BACK_END) return null
        if (isOnCooldown(RULE_FIRST_BACK, gameTime)) return null

        // A missing active player reads as 0 gold, which never reaches the threshold.
        val gold = current.activePlayer?.currentGold ?: 0.0
        val cdMult = eloTuning?.cooldownMultiplier ?: 1.0
        // A larger multiplier lowers the gold bar: 1.0 needs 700, 1.4 needs 500, 0.5 needs 1400.
        val goldThreshold = FIRST_BACK_GOLD_MIN / cdMult
        if (gold < goldThreshold) return null

        setCooldown(RULE_FIRST_BACK, gameTime)
        return RoleAdvice(RULE_FIRST_BACK, strings.get("top_first_back", gold), AdviceType.INFO, 72)
    }

    private fun evaluateGankWarning(gameTime: Double): RoleAdvice? {
        if (!GamePhase.isPhaseActive(gameTime, GamePhase.EARLY)) return null
        if (gameTime < GANK_WARNING_START || gameTime > GANK_WARNING_END) return null
        // Fires at most once per game, on the first call that falls inside 135 to 240.
        if (firedOnce.contains(RULE_GANK_WARNING)) return null
        firedOnce.add(RULE_GANK_WARNING)
        return RoleAdvice(RULE_GANK_WARNING, strings.get("top_gank_warning"), AdviceType.DANGER, 78)
    }

    private fun evaluateVoidgrubs(
        current: LiveClientDataDto, gameTime: Double, objectiveTimings: ObjectiveTimings
    ): RoleAdvice? {
        // The gate always runs and gets the early-phase flag as an argument, instead of this
        // method returning before the call.
        return voidgrubGate.evaluate(current, gameTime, objectiveTimings, GamePhase.isPhaseActive(gameTime, GamePhase.EARLY))
    }

    companion object {
        private const val RULE_TRACKING = "top_tracking"
        private const val RULE_PRESSURE = "top_pressure"
        private const val RULE_SCUTTLE = "top_scuttle"
        private const val RULE_FIRST_BACK = "top_first_back"
        private const val RULE_GANK_WARNING = "top_gank_warning"
        private const val RULE_VOIDGRUBS = "top_voidgrubs"

        /**
         * Window bounds are in the same units as gameTime and are compared inclusively by the
         * range checks above.
         */
        private const val TRACKING_START = 120.0
        private const val TRACKING_END = 240.0
        private const val PRESSURE_START = 120.0
        private const val SCRUTTLE_PRE_OFFSET = -35.0
        private const val SCRUTTLE_POST_OFFSET = 30.0
        private const val FIRST_BACK_START = 210.0
        private const val FIRST_BACK_END = 330.0
        private const val GANK_WARNING_START = 135.0
        private const val GANK_WARNING_END = 240.0
        /**
         * Minimum gap between repeats of each cooldown rule; the voidgrub gate gets the same value
         * when it is built.
         */
        private const val MACRO_COOLDOWN = 120.0
        private const val FIRST_BACK_GOLD_MIN = 700.0
    }
}

/*
 * Builds the mid-role advice list on each tick. It runs the early, mid and late heuristic helpers
 * first, then the shared rules inherited from the base engine with mid rule IDs, then a mid-only
 * idle rule, then the global objectives, appending results in that order. Tuning and objective
 * timings come from the base class and are handed to each helper. The processed-event set is
 * shared with the late helper, the idle rule keeps CS-tracking state across ticks, and reset
 * clears all of it together with every helper.
 */
package com.solsario.shared.core.engine.role

import com.solsario.shared.core.config.Language
import com.solsario.shared.core.engine.BuildPlanStore
import com.solsario.shared.core.engine.role.mid.MidEarlyHeuristics
import com.solsario.shared.core.engine.role.mid.MidLateHeuristics
import com.solsario.shared.core.engine.role.mid.MidMidHeuristics
import com.solsario.shared.core.i18n.StringsProvider
import com.solsario.shared.core.usecase.RecentTopicsTracker
import com.solsario.shared.datamodels.riot.AdviceType
import com.solsario.shared.datamodels.riot.LiveClientDataDto
import com.solsario.shared.datamodels.riot.PatchBulletinDto
import com.solsario.shared.datamodels.riot.matchesActivePlayer

internal class MidRuleEngine(
    strings: StringsProvider,
    buildPlanStore: BuildPlanStore,
    recentTopicsTracker: RecentTopicsTracker = RecentTopicsTracker()
) : BaseRoleRuleEngine(
    strings,
    "mid",
    buildPlanStore = buildPlanStore,
    recentTopicsTracker = recentTopicsTracker
) {

    override val role = "MID"

    /** Set of processed event IDs to avoid duplicate rule execution. */
    private val processedEventIds = mutableSetOf<Int>()

    /**
     * Phase-specific helpers that contain the heavy per-phase heuristic logic.
     */
    private val midEarlyHeuristics = MidEarlyHeuristics(strings)
    private val midMidHeuristics = MidMidHeuristics(strings)
    /**
     * Only the late helper receives the processed-event set, so it and this engine see the same
     * IDs, and reset clears the set for both.
     */
    private val midLateHeuristics = MidLateHeuristics(strings, processedEventIds)

    // Track previous CS for the idle rule (shared across phases)
    private var previousCreepScore: Int? = null
    /**
     * Game time at which the CS was last seen to change. It starts at 0 and returns to 0 on reset.
     */
    private var lastCsChangeTime: Double = 0.0

    companion object {
        // Rule IDs
        private const val RULE_OBJECTIVE_DRAGON = "mid_objective_dragon"
        private const val RULE_OBJECTIVE_HERALD = "mid_objective_herald"
        private const val RULE_OBJECTIVE_BARON = "mid_objective_baron"
        /**
         * Voidgrubs has no case in cooldownFor, so it falls to the 120 s default.
         */
        private const val RULE_OBJECTIVE_VOIDGRUBS = "mid_voidgrubs"
        private const val RULE_VISION = "mid_vision"
        private const val RULE_LEVEL6 = "mid_level6"
        private const val RULE_GOLD_BACK = "mid_gold_back"
        private const val RULE_BUILD_REMINDER = "mid_build_reminder"
        private const val RULE_IDLE = "mid_idle"

        // Cooldowns (seconds)
        private const val OBJECTIVE_COOLDOWN = 60.0
        private const val VISION_COOLDOWN = 90.0
        private const val BUILD_REMINDER_COOLDOWN = 120.0
        private const val IDLE_COOLDOWN = 120.0
        private const val MACRO_COOLDOWN = 120.0

        /** If gold delta > this, the player was active, not idle. */
        private const val IDLE_GOLD_DELTA_MIN = 50.0
    }

    /**
     * Returns a rule's cooldown in seconds. Dragon, herald and baron get 60 s and vision gets 90
     * s; every other ID, including unknown ones, gets 120 s.
     */
    override fun cooldownFor(ruleId: String): Double? = when (ruleId) {
        RULE_OBJECTIVE_DRAGON, RULE_OBJECTIVE_HERALD -> OBJECTIVE_COOLDOWN
        RULE_OBJECTIVE_BARON -> OBJECTIVE_COOLDOWN
        RULE_VISION -> VISION_COOLDOWN
        RULE_BUILD_REMINDER -> BUILD_REMINDER_COOLDOWN
        RULE_IDLE -> IDLE_COOLDOWN
        RULE_LEVEL6, RULE_GOLD_BACK -> MACRO_COOLDOWN
        else -> MACRO_COOLDOWN
    }

    override fun evaluate(
        current: LiveClientDataDto,
        previous: LiveClientDataDto?,
        bulletin: PatchBulletinDto,
        language: Language
    ): List<RoleAdvice> {
        // Without a game time or an active player, no rule runs and the list is empty.
        val gameTime = current.gameData?.gameTime ?: return emptyList()
        val player = current.activePlayer ?: return emptyList()
        val advices = mutableListOf<RoleAdvice>()

        // Phase-specific heuristics
        advices += midEarlyHeuristics.evaluate(current, gameTime, eloTuning, objectiveTimings)
        // Each helper is called on every tick whatever the phase; any phase filtering is left to
        // the helpers.
        advices += midMidHeuristics.evaluate(current, gameTime, eloTuning, objectiveTimings)
        advices += midLateHeuristics.evaluate(current, gameTime, eloTuning, objectiveTimings)

        // Cross-phase rules (kept in the orchestrator)
        advices += evaluateObjective(gameTime, current, RULE_OBJECTIVE_DRAGON, RULE_OBJECTIVE_HERALD, RULE_OBJECTIVE_BARON, RULE_OBJECTIVE_VOIDGRUBS)
        evaluateVision(gameTime, RULE_VISION)?.let { advices.add(it) }
        evaluateLevel6(player.level, gameTime, RULE_LEVEL6)?.let { advices.add(it) }
        evaluateGoldBack(current, gameTime, RULE_GOLD_BACK)?.let { advices.add(it) }
        evaluateBuildReminder(current, gameTime, RULE_BUILD_REMINDER)?.let { advices.add(it) }

        // MID-specific idle rule
        evaluateIdle(current, previous, gameTime)?.let { advices.add(it) }

        // Global objectives
        advices.addAll(evaluateGlobalObjectives(gameTime, current))

        return advices
    }

    override fun reset() {
        doResetCommon()
        midEarlyHeuristics.reset()
        midMidHeuristics.reset()
        midLateHeuristics.reset()
        processedEventIds.clear()
        previousCreepScore = null
        // With previousCreepScore null, the next idle check treats its CS as fresh and restarts
        // the timer from that tick.
        lastCsChangeTime = 0.0
    }

    // -- Idle — only if player has NO activity (CS + gold) -----------------

    private fun evaluateIdle(
        current: LiveClientDataDto,
        previous: LiveClientDataDto?,
        gameTime: Double
    ): RoleAdvice? {
        // Guard: only evaluate if advanced rules are enabled or no tuning
        if (eloTuning?.enableAdvancedRules == false) return null

        // A null tuning passes the guard above, since only an explicit false disables the rule.
        if (isOnCooldown(RULE_IDLE, gameTime)) return null

        val player = current.allPlayers
            .firstOrNull { it.matchesActivePlayer(current.activePlayer) }
        val cs = player?.scores?.creepScore ?: return null

        // Track CS changes
        if (previousCreepScore == null || cs != previousCreepScore) {
            // The first sample, or any change in CS, restarts the idle timer at the current tick.
            // CS is sampled only on ticks that pass the guards above, so a change made during the
            // cooldown goes unseen until sampling resumes.
            lastCsChangeTime = gameTime
        }
        previousCreepScore = cs

        // Use ELO-tuned idle threshold
        val idleThreshold = eloTuning?.idleThresholdSeconds ?: 90.0
        // With the default 90 s threshold, a last change at 600 and a current time of 700 give 100
        // s, which is past the threshold, so the check continues.
        val timeSinceLastCs = gameTime - lastCsChangeTime
        if (timeSinceLastCs < idleThreshold) return null

        // Reduce false positives: if gold increased significantly, the player was active
        val currentGold = current.activePlayer?.currentGold ?: 0.0
        // With no previous snapshot, the previous gold counts as 0 and the whole current gold
        // becomes the delta. For example, 400 gold suppresses the rule.
        val prevGold = previous?.activePlayer?.currentGold ?: 0.0
        // Spending gold gives a negative delta, which never suppresses the rule. For example, 1200
        // now against 1180 before is +20, under 50, so the advice fires.
        val goldDelta = currentGold - prevGold
        if (goldDelta > IDLE_GOLD_DELTA_MIN) return null

        // The cooldown starts only when the advice is actually emitted.
        setCooldown(RULE_IDLE, gameTime)
        return RoleAdvice(
            ruleId = RULE_IDLE,
            text = strings.get(RULE_IDLE),
            type = com.solsario.shared.datamodels.riot.AdviceType.INFO,
            priority = 55
        )
    }
}

/*
 * Produces the top-lane advice list for one live-game snapshot, extending the shared role engine
 * with the prefix "top". evaluate collects the early, mid and late heuristics' advice, then
 * objective, vision, level 6, gold back, build reminder and idle tips, and finally global
 * objectives, in that order. Idle detection keeps the last creep score and when it changed between
 * calls, and also compares gold with the previous snapshot, so calls are expected in game-time
 * order with previous being the prior snapshot. reset clears this tracking, the heuristics and the
 * event-id set shared with the late heuristics.
 */
package com.solsario.shared.core.engine.role

import com.solsario.shared.core.config.Language
import com.solsario.shared.core.engine.BuildPlanStore
import com.solsario.shared.core.engine.role.top.TopEarlyHeuristics
import com.solsario.shared.core.engine.role.top.TopLateHeuristics
import com.solsario.shared.core.engine.role.top.TopMidHeuristics
import com.solsario.shared.core.i18n.StringsProvider
import com.solsario.shared.core.usecase.RecentTopicsTracker
import com.solsario.shared.datamodels.riot.AdviceType
import com.solsario.shared.datamodels.riot.LiveClientDataDto
import com.solsario.shared.datamodels.riot.PatchBulletinDto
import com.solsario.shared.datamodels.riot.matchesActivePlayer

/**
 * Top lane rule engine.
 *
 * Combines the early/mid/late top heuristics with objective, vision, level 6,
 * gold back, build reminder, CS-based idle detection and global objective tips.
 */
class TopRuleEngine(
    strings: StringsProvider,
    buildPlanStore: BuildPlanStore,
    recentTopicsTracker: RecentTopicsTracker = RecentTopicsTracker()
) : BaseRoleRuleEngine(strings, "top", buildPlanStore = buildPlanStore, recentTopicsTracker = recentTopicsTracker) {

    companion object {
        private const val RULE_OBJECTIVE_DRAGON  = "top_objective_dragon"
        private const val RULE_OBJECTIVE_HERALD  = "top_objective_herald"
        private const val RULE_OBJECTIVE_BARON   = "top_objective_baron"
        private const val RULE_OBJECTIVE_VOIDGRUBS = "top_voidgrubs"
        private const val RULE_VISION            = "top_vision"
        private const val RULE_LEVEL6            = "top_level6"
        private const val RULE_GOLD_BACK         = "top_gold_back"
        private const val RULE_BUILD_REMINDER    = "top_build_reminder"
        private const val RULE_IDLE              = "top_idle"

        private const val OBJECTIVE_COOLDOWN     = 60.0  // per-rule guard for dragon, herald and baron
        private const val VISION_COOLDOWN        = 90.0
        private const val BUILD_REMINDER_COOLDOWN = 120.0
        private const val IDLE_COOLDOWN          = 120.0
        private const val MACRO_COOLDOWN         = 120.0
        /**
         * A gold gain between snapshots above this marks the player as active even when CS has not
         * moved.
         */
        private const val IDLE_GOLD_DELTA_MIN    = 50.0
    }

    /**
     * Dragon, herald and baron share the 60.0 objective cooldown, while gold back, voidgrubs and
     * any unlisted id fall to MACRO_COOLDOWN (120.0).
     */
    override fun cooldownFor(ruleId: String): Double = when (ruleId) {
        RULE_BUILD_REMINDER -> BUILD_REMINDER_COOLDOWN
        RULE_IDLE           -> IDLE_COOLDOWN
        RULE_VISION         -> VISION_COOLDOWN
        RULE_LEVEL6         -> MACRO_COOLDOWN
        RULE_OBJECTIVE_DRAGON, RULE_OBJECTIVE_HERALD, RULE_OBJECTIVE_BARON -> OBJECTIVE_COOLDOWN
        else                -> MACRO_COOLDOWN
    }

    // Heurísticas por fase do jogo
    private val topEarlyHeuristics = TopEarlyHeuristics(strings)
    private val topMidHeuristics = TopMidHeuristics(strings)
    /**
     * The same set instance is handed to the late heuristics below, so it must be initialized
     * before them; reset() empties it.
     */
    private val processedEventIds = mutableSetOf<Int>()  // cleared on reset()
    private val topLateHeuristics = TopLateHeuristics(strings, processedEventIds)

    override val role = "TOP"

    // Tracking
    private var previousCreepScore: Int? = null
    /**
     * Game time of the last observed creep score change; only meaningful once previousCreepScore
     * is non-null.
     */
    private var lastCsChangeTime: Double = 0.0

    override fun evaluate(
        current: LiveClientDataDto,
        previous: LiveClientDataDto?,
        bulletin: PatchBulletinDto,
        language: Language
    ): List<RoleAdvice> {
        // A snapshot without game data or an active player yields no advice and leaves the CS
        // tracking untouched.
        val gameTime = current.gameData?.gameTime ?: return emptyList()
        val activePlayer = current.activePlayer ?: return emptyList()
        val advices = mutableListOf<RoleAdvice>()

        // Heurísticas por fase do jogo (Early → Mid → Late)
        advices.addAll(topEarlyHeuristics.evaluate(current, gameTime, eloTuning, objectiveTimings))
        advices.addAll(topMidHeuristics.evaluate(current, gameTime, eloTuning, objectiveTimings))
        advices.addAll(topLateHeuristics.evaluate(current, gameTime, eloTuning, objectiveTimings))

        // Top-specific rules
        advices.addAll(evaluateObjective(gameTime, current, RULE_OBJECTIVE_DRAGON, RULE_OBJECTIVE_HERALD, RULE_OBJECTIVE_BARON, RULE_OBJECTIVE_VOIDGRUBS))
        evaluateVision(gameTime, RULE_VISION)?.let { advices.add(it) }
        evaluateLevel6(activePlayer.level, gameTime, RULE_LEVEL6)?.let { advices.add(it) }
        evaluateGoldBack(current, gameTime, RULE_GOLD_BACK)?.let { advices.add(it) }

        // Build reminder (cooldown 120s)
        evaluateBuildReminder(current, gameTime, RULE_BUILD_REMINDER)?.let { advices.add(it) }

        // Needs previous for the gold comparison; with a null previous the gold baseline becomes
        // 0.0.
        evaluateIdle(current, previous, gameTime)?.let { advices.add(it) }

        // Global objectives
        advices.addAll(evaluateGlobalObjectives(gameTime, current))

        return advices
    }

    /**
     * Besides doResetCommon, clears each phase heuristic and the CS tracking, so the next idle
     * check re-seeds its baseline.
     */
    override fun reset() {
        doResetCommon()
        topEarlyHeuristics.reset()
        topMidHeuristics.reset()
        topLateHeuristics.reset()
        processedEventIds.clear()
        previousCreepScore = null
        lastCsChangeTime = 0.0
    }

    // ── Idle detection ──────────────────────────────────────────────────

    private fun evaluateIdle(
        current: LiveClientDataDto,
        previous: LiveClientDataDto?,
        gameTime: Double
    ): RoleAdvice? {
        // Only an explicit false disables the rule; with no eloTuning the check continues.
        if (eloTuning?.enableAdvancedRules == false) return null
        // Returning here skips the CS tracking, so last hits made while cooling down are recorded
        // at the first call past the cooldown, timed at that call.
        if (isOnCooldown(RULE_IDLE, gameTime)) return null

        val myDetails = current.allPlayers.firstOrNull {
            matchesActivePlayer(it, current.activePlayer)
        } ?: return null

        // Without a matching player entry or scores there is no idle advice and no tracking
        // update.
        val scores = myDetails.scores ?: return null

        // Track CS changes
        val currentCs = scores.creepScore
        // Any change in creep score counts as activity and restarts the idle clock.
        if (previousCreepScore != null && currentCs != previousCreepScore) {
            lastCsChangeTime = gameTime
        }
        // The first reading after construction or reset starts the clock now, not at 0.0, so a
        // mid-game start does not report idle at once.
        if (previousCreepScore == null) {
            lastCsChangeTime = gameTime // Initialize
        }
        previousCreepScore = currentCs

        // Check idle: no CS change for idleThreshold + low gold gain
        val idleThreshold = eloTuning?.idleThresholdSeconds ?: 90.0
        val idleTime = gameTime - lastCsChangeTime

        // Example: CS unchanged from 300.0 to 395.0 gives 95.0, which meets the default threshold
        // of 90.0, so the gold check decides.
        if (idleTime < idleThreshold) return null

        // Gold gained since the previous snapshot
        val currentGold = current.activePlayer?.currentGold ?: 0.0
        // With no previous snapshot the whole current gold counts as gain, so holding more than
        // 50.0 gold suppresses the advice.
        val previousGold = previous?.activePlayer?.currentGold ?: 0.0
        // Example: 1230.0 before and 1260.0 now gives 30.0, not above 50.0, so idle fires;
        // spending gold makes the delta negative, which also counts as idle.
        val goldDelta = currentGold - previousGold

        // Not idle if the gold gain exceeds IDLE_GOLD_DELTA_MIN
        if (goldDelta > IDLE_GOLD_DELTA_MIN) return null

        // lastCsChangeTime is left as is, so the advice can fire again after IDLE_COOLDOWN if CS
        // still has not moved.
        setCooldown(RULE_IDLE, gameTime)

        return RoleAdvice(RULE_IDLE, strings.get("top_idle"), AdviceType.INFO, 55)
    }
}

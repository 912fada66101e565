/*
 * Produces the support role's advice list for one live-game snapshot, extending the shared role
 * engine with the prefix "supp" and base 800.0. evaluate gathers advice from the early, mid and
 * late heuristic objects, then level 6, gold back, build reminder, idle and global objective tips,
 * in that order. Idle detection keeps state across calls (the last ward score and when it last
 * changed), so snapshots of one match are expected in game-time order. reset clears that state,
 * the heuristics and the event-id set shared with the late heuristics.
 */
package com.solsario.shared.core.engine.role

import com.solsario.shared.core.config.Language
import com.solsario.shared.core.engine.BuildPlanStore
import com.solsario.shared.core.engine.role.support.SupportEarlyHeuristics
import com.solsario.shared.core.engine.role.support.SupportLateHeuristics
import com.solsario.shared.core.engine.role.support.SupportMidHeuristics
import com.solsario.shared.core.i18n.StringsProvider
import com.solsario.shared.core.usecase.RecentTopicsTracker
import com.solsario.shared.datamodels.riot.AdviceType
import com.solsario.shared.datamodels.riot.LiveClientDataDto
import com.solsario.shared.datamodels.riot.PatchBulletinDto
import com.solsario.shared.datamodels.riot.matchesActivePlayer

/**
 * Support rule engine.
 *
 * Priority base: 800
 *
 * Combines the early/mid/late support heuristics with level 6, gold back,
 * build reminder, ward-based idle detection and global objective tips.
 */
class SupportRuleEngine(
    strings: StringsProvider,
    buildPlanStore: BuildPlanStore,
    recentTopicsTracker: RecentTopicsTracker = RecentTopicsTracker()
) : BaseRoleRuleEngine(strings, "supp", 800.0, buildPlanStore, recentTopicsTracker) {

    companion object {
        private const val RULE_LEVEL6      = "supp_level6"
        private const val RULE_GOLD_BACK   = "supp_gold_back"
        private const val RULE_BUILD_REMINDER = "supp_build_reminder"
        private const val RULE_IDLE       = "supp_idle"

        private const val ITEM_WARDS_COOLDOWN   = 120.0  // per-item cooldown
        private const val BUILD_REMINDER_COOLDOWN = 60.0
        private const val IDLE_COOLDOWN        = 120.0
        private const val MACRO_COOLDOWN       = 120.0
    }

    /**
     * Cooldown length per rule id; level 6, gold back and any unlisted id all get MACRO_COOLDOWN,
     * so in value only the build reminder (60.0) differs from 120.0.
     */
    override fun cooldownFor(ruleId: String): Double = when (ruleId) {
        RULE_IDLE           -> IDLE_COOLDOWN
        RULE_LEVEL6         -> MACRO_COOLDOWN
        RULE_BUILD_REMINDER -> BUILD_REMINDER_COOLDOWN
        RULE_GOLD_BACK      -> MACRO_COOLDOWN
        else                -> MACRO_COOLDOWN
    }

    // Heurísticas por fase do jogo
    private val supportEarlyHeuristics = SupportEarlyHeuristics(strings)
    private val supportMidHeuristics = SupportMidHeuristics(strings)
    /**
     * The same set instance is handed to the late heuristics below, so it must be initialized
     * before them; reset() empties it.
     */
    private val processedEventIds = mutableSetOf<Int>()  // cleared on reset()
    private val supportLateHeuristics = SupportLateHeuristics(strings, processedEventIds)

    override val role = "SUPPORT"

    // Tracking
    private var previousWardScore: Double? = null
    /**
     * Game time of the last observed ward score change; only meaningful once previousWardScore is
     * non-null.
     */
    private var lastWardChangeTime: Double = 0.0

    override fun evaluate(
        current: LiveClientDataDto,
        previous: LiveClientDataDto?,
        bulletin: PatchBulletinDto,
        language: Language
    ): List<RoleAdvice> {
        // A snapshot without game data or an active player yields no advice and leaves the idle
        // tracking untouched.
        val gameTime = current.gameData?.gameTime ?: return emptyList()
        val activePlayer = current.activePlayer ?: return emptyList()
        val advices = mutableListOf<RoleAdvice>()

        // Heurísticas por fase do jogo (Early → Mid → Late)
        advices.addAll(supportEarlyHeuristics.evaluate(current, gameTime, eloTuning, objectiveTimings))
        advices.addAll(supportMidHeuristics.evaluate(current, gameTime, eloTuning, objectiveTimings))
        advices.addAll(supportLateHeuristics.evaluate(current, gameTime, eloTuning, objectiveTimings))

        // Support-specific tips
        evaluateLevel6(activePlayer.level, gameTime, RULE_LEVEL6)?.let { advices.add(it) }
        evaluateGoldBack(current, gameTime, RULE_GOLD_BACK)?.let { advices.add(it) }

        // Build reminder (cooldown 60s)
        evaluateBuildReminder(current, gameTime, RULE_BUILD_REMINDER)?.let { advices.add(it) }

        evaluateIdle(current, previous, gameTime)?.let { advices.add(it) }

        // Global objectives
        advices.addAll(evaluateGlobalObjectives(gameTime, current))

        return advices
    }

    /**
     * Besides doResetCommon, clears each phase heuristic and the ward tracking, so the next idle
     * check re-seeds its baseline.
     */
    override fun reset() {
        doResetCommon()
        supportEarlyHeuristics.reset()
        supportMidHeuristics.reset()
        supportLateHeuristics.reset()
        processedEventIds.clear()
        previousWardScore = null
        lastWardChangeTime = 0.0
    }

    // ── Idle detection ──────────────────────────────────────────────────

    private fun evaluateIdle(
        current: LiveClientDataDto,
        previous: LiveClientDataDto?,
        gameTime: Double
    ): RoleAdvice? {
        // Only an explicit false disables the rule; with no eloTuning the check continues.
        if (eloTuning?.enableAdvancedRules == false) return null
        // Returning here skips the ward tracking, so a change made while cooling down is recorded
        // at the first call past the cooldown, timed at that call.
        if (isOnCooldown(RULE_IDLE, gameTime)) return null

        val myDetails = current.allPlayers.firstOrNull {
            matchesActivePlayer(it, current.activePlayer)
        } ?: return null

        val scores = myDetails.scores ?: return null

        // Track ward score changes for support-specific idle detection
        val currentWardScore = scores.wardScore

        // Any change in ward score, up or down, counts as activity and restarts the idle clock.
        if (previousWardScore != null && currentWardScore != previousWardScore) {
            lastWardChangeTime = gameTime
        }
        // The first reading after construction or reset starts the clock now rather than at 0.0;
        // otherwise an engine started at 600.0 would see 600.0 seconds of idle at once.
        if (previousWardScore == null) {
            lastWardChangeTime = gameTime // Initialize
        }
        previousWardScore = currentWardScore

        // Support idle detection: use ward score changes as activity proxy
        val idleThreshold = eloTuning?.idleThresholdSeconds ?: 120.0
        // Example: baseline at 300.0 and no ward change by 420.0 gives 120.0, which meets the
        // default threshold of 120.0 and fires.
        val idleTime = gameTime - lastWardChangeTime

        if (idleTime < idleThreshold) return null

        // The idle clock is not restarted here, so with still no ward change the advice can fire
        // again once IDLE_COOLDOWN has passed.
        setCooldown(RULE_IDLE, gameTime)

        return RoleAdvice(RULE_IDLE, strings.get("supp_idle"), AdviceType.INFO, 55)
    }
}

/*
 * Builds the bot-lane list of advice for one live-data snapshot by gathering the output of the
 * early, mid and late phase heuristics and then the shared role checks, in a fixed call order. The
 * set of processed event IDs is shared with the late heuristics, and reset() clears it along with
 * the other per-match state. The idle check keeps creep-score state across calls, so it expects to
 * be fed successive snapshots of one match.
 */
package com.solsario.shared.core.engine.role

import com.solsario.shared.core.config.Language
import com.solsario.shared.core.engine.BuildPlanStore
import com.solsario.shared.core.engine.role.bot.BotEarlyHeuristics
import com.solsario.shared.core.engine.role.bot.BotLateHeuristics
import com.solsario.shared.core.engine.role.bot.BotMidHeuristics
import com.solsario.shared.core.i18n.StringsProvider
import com.solsario.shared.core.usecase.RecentTopicsTracker
import com.solsario.shared.datamodels.riot.AdviceType
import com.solsario.shared.datamodels.riot.LiveClientDataDto
import com.solsario.shared.datamodels.riot.PatchBulletinDto
import com.solsario.shared.datamodels.riot.matchesActivePlayer

class BotRuleEngine(
    strings: StringsProvider,
    buildPlanStore: BuildPlanStore,
    recentTopicsTracker: RecentTopicsTracker = RecentTopicsTracker(),
) : BaseRoleRuleEngine(
    strings,
    "bot",
    1100.0,
    buildPlanStore,
    recentTopicsTracker,
) {

    /**
     * The same set instance is passed to BotLateHeuristics, so its contents persist across
     * evaluate calls until reset() clears it.
     */
    private val processedEventIds = mutableSetOf<Int>()

    private val botEarlyHeuristics = BotEarlyHeuristics(strings)
    private val botLateHeuristics = BotLateHeuristics(strings, processedEventIds)

    override val role: String = "BOT"

    /**
     * Null means no creep score has been seen yet; the first idle evaluation uses that to start
     * the timer at the current game time.
     */
    private var previousCreepScore: Int? = null
    private var lastCsChangeTime: Double = 0.0

    private val botMidHeuristics = BotMidHeuristics(strings)

    companion object {
        private const val RULE_OBJECTIVE_DRAGON = "bot_objective_dragon"
        private const val RULE_OBJECTIVE_HERALD = "bot_objective_herald"
        private const val RULE_OBJECTIVE_BARON = "bot_objective_baron"
        private const val RULE_VISION = "bot_vision"
        private const val RULE_LEVEL6 = "bot_level6"
        private const val RULE_GOLD_BACK = "bot_gold_back"
        private const val RULE_BUILD_REMINDER = "bot_build_reminder"
        private const val RULE_IDLE = "bot_idle"

        private const val VISION_COOLDOWN = 180.0
        private const val BUILD_REMINDER_COOLDOWN = 90.0
        private const val GOLD_BACK_COOLDOWN = 120.0
        private const val IDLE_COOLDOWN = 90.0
        private const val MACRO_COOLDOWN = 120.0
        private const val IDLE_GOLD_DELTA_MIN = 50.0
    }

    override fun evaluate(
        current: LiveClientDataDto,
        previous: LiveClientDataDto?,
        bulletin: PatchBulletinDto,
        language: Language,
    ): List<RoleAdvice> {
        // A snapshot without game time or an active player yields no advice at all, not even from
        // the phase heuristics.
        val gameTime = current.gameData?.gameTime ?: return emptyList()
        val activePlayer = current.activePlayer ?: return emptyList()
        val advices = mutableListOf<RoleAdvice>()

        // Heurísticas por fase específicas del rol
        advices.addAll(botEarlyHeuristics.evaluate(current, gameTime, eloTuning, objectiveTimings))
        // Advice is appended in call order, early, mid and late phase first, then the common
        // checks below.
        advices.addAll(botMidHeuristics.evaluate(current, gameTime, eloTuning, objectiveTimings))
        advices.addAll(botLateHeuristics.evaluate(current, gameTime, eloTuning, objectiveTimings))

        advices.addAll(evaluateObjective(gameTime, current, "", RULE_OBJECTIVE_HERALD, RULE_OBJECTIVE_BARON, ""))
        evaluateVision(gameTime, RULE_VISION)?.let { advices.add(it) }
        evaluateLevel6(activePlayer.level, gameTime, RULE_LEVEL6)?.let { advices.add(it) }
        evaluateGoldBack(current, gameTime, RULE_GOLD_BACK)?.let { advices.add(it) }
        evaluateBuildReminder(current, gameTime, RULE_BUILD_REMINDER)?.let { advices.add(it) }
        evaluateIdle(current, previous, gameTime)?.let { advices.add(it) }
        advices.addAll(evaluateGlobalObjectives(gameTime, current))

        return advices
    }

    /**
     * Info-only idle heuristic: no CS change within the idle threshold and little gold earned, with cooldown.
     * Skipped when eloTuning disables advanced rules.
     */
    private fun evaluateIdle(current: LiveClientDataDto, previous: LiveClientDataDto?, gameTime: Double): RoleAdvice? {
        // A null eloTuning leaves the rule enabled; only an explicit false disables it.
        if (eloTuning?.enableAdvancedRules == false) return null
        if (isOnCooldown(RULE_IDLE, gameTime)) return null

        val self = current.allPlayers.firstOrNull { it.matchesActivePlayer(current.activePlayer) } ?: return null
        val scores = self.scores ?: return null
        val currentCs = scores.creepScore

        val prevCs = previousCreepScore
        // CS tracking is updated only past the guards above, so a change made while the rule is
        // disabled or cooling down is noticed on the next call that gets here.
        if (prevCs != null && currentCs != prevCs) {
            lastCsChangeTime = gameTime
        }
        if (previousCreepScore == null) {
            lastCsChangeTime = gameTime
        }
        previousCreepScore = currentCs

        // Example: with the default 90 s, if the last CS change was at 300 s, the check continues
        // at 395 s because 95 is not below 90.
        val idleThreshold = eloTuning?.idleThresholdSeconds ?: 90.0
        val timeWithoutCs = gameTime - lastCsChangeTime
        if (timeWithoutCs < idleThreshold) return null

        val currentGold = current.activePlayer?.currentGold ?: 0.0
        // With no previous snapshot the previous gold counts as 0, so the delta equals the current
        // gold.
        val prevGold = previous?.activePlayer?.currentGold ?: 0.0
        val goldDelta = currentGold - prevGold
        // Continuing the example, gold going from 1000 to 1040 gives a delta of 40, which does not
        // exceed 50, so the advice is emitted.
        if (goldDelta > IDLE_GOLD_DELTA_MIN) return null

        setCooldown(RULE_IDLE, gameTime)
        return RoleAdvice(RULE_IDLE, strings.get("bot_idle"), AdviceType.INFO, 55)
    }

    /**
     * The three objective rules share the alert window as their cooldown, and any unlisted rule
     * gets 120 s.
     */
    override fun cooldownFor(ruleId: String): Double? = when (ruleId) {
        RULE_OBJECTIVE_DRAGON, RULE_OBJECTIVE_HERALD, RULE_OBJECTIVE_BARON -> objectiveTimings.alertWindowSeconds
        RULE_VISION -> VISION_COOLDOWN
        RULE_BUILD_REMINDER -> BUILD_REMINDER_COOLDOWN
        RULE_GOLD_BACK -> GOLD_BACK_COOLDOWN
        RULE_IDLE -> IDLE_COOLDOWN
        else -> 120.0
    }

    /**
     * Clears the base state, each heuristic's state, the shared event IDs and the CS timer, so the
     * next evaluate starts like the first call of a match.
     */
    override fun reset() {
        doResetCommon()
        botEarlyHeuristics.reset()
        botMidHeuristics.reset()
        botLateHeuristics.reset()
        processedEventIds.clear()
        previousCreepScore = null
        lastCsChangeTime = 0.0
    }
}

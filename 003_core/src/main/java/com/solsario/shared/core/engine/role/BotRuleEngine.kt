package com.solsario.shared.core.engine.role

import com.solsario.shared.core.config.Language
import com.solsario.shared.core.engine.BuildPlanStore
import com.solsario.shared.core.engine.role.bot.BotEarlyHeuristics
import com.solsario.shared.core.engine.role.bot.BotLateHeuristics
import com.solsario.shared.core.engine.role.bot.BotMidHeuristics
import com.solsario.shared.core.i18n.StringsProvider
import com.solsario.shared.datamodels.riot.AdviceType
import com.solsario.shared.datamodels.riot.LiveClientDataDto
import com.solsario.shared.datamodels.riot.PatchBulletinDto
import com.solsario.shared.datamodels.riot.matchesActivePlayer

class BotRuleEngine(
    strings: StringsProvider,
    buildPlanStore: BuildPlanStore,
) : BaseRoleRuleEngine(strings, "bot", 1100.0, buildPlanStore) {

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

    private val processedEventIds = LinkedHashSet<Int>()

    private val botEarlyHeuristics = BotEarlyHeuristics(strings)
    private val botMidHeuristics = BotMidHeuristics(strings)
    private val botLateHeuristics = BotLateHeuristics(strings, processedEventIds)

    private val role = "BOT"

    // --- Estado por elo ---
    private var eloLevel: EloLevel? = null

    // --- Estado por evento ---
    private var previousCreepScore: Int? = null
    private var lastCsChangeTime: Double = 0.0

    override fun getRole(): String = role

    override fun getEloLevel(): EloLevel? = eloLevel

    override fun setEloLevel(eloLevel: EloLevel?) { this.eloLevel = eloLevel }

    override fun cooldownFor(ruleId: String): Double? = when (ruleId) {
        RULE_OBJECTIVE_DRAGON -> getObjectiveTimings().alertWindowSeconds
        RULE_OBJECTIVE_HERALD -> getObjectiveTimings().alertWindowSeconds
        RULE_OBJECTIVE_BARON -> getObjectiveTimings().alertWindowSeconds
        RULE_VISION -> VISION_COOLDOWN
        RULE_LEVEL6 -> MACRO_COOLDOWN
        RULE_GOLD_BACK -> GOLD_BACK_COOLDOWN
        RULE_BUILD_REMINDER -> BUILD_REMINDER_COOLDOWN
        RULE_IDLE -> IDLE_COOLDOWN
        else -> 120.0
    }

    override fun evaluate(
        current: LiveClientDataDto,
        previous: LiveClientDataDto?,
        bulletin: PatchBulletinDto,
        language: Language,
    ): List<RoleAdvice> {
        val gameTime = current.gameData?.gameTime ?: return emptyList()
        val activePlayer = current.activePlayer ?: return emptyList()

        val advices = mutableListOf<RoleAdvice>()

        advices.addAll(botEarlyHeuristics.evaluate(current, gameTime, getEloTuning(), getObjectiveTimings()))
        advices.addAll(botMidHeuristics.evaluate(current, gameTime, getEloTuning(), getObjectiveTimings()))
        advices.addAll(botLateHeuristics.evaluate(current, gameTime, getEloTuning(), getObjectiveTimings()))
        advices.addAll(evaluateObjective(gameTime, current, "", RULE_OBJECTIVE_HERALD, RULE_OBJECTIVE_BARON, ""))
        evaluateVision(gameTime, RULE_VISION)?.let { advices.add(it) }
        evaluateLevel6(activePlayer.level, gameTime, RULE_LEVEL6)?.let { advices.add(it) }
        evaluateGoldBack(current, gameTime, RULE_GOLD_BACK)?.let { advices.add(it) }
        evaluateBuildReminder(current, gameTime, RULE_BUILD_REMINDER)?.let { advices.add(it) }
        evaluateIdle(current, previous, gameTime)?.let { advices.add(it) }
        evaluateGlobalObjectives(gameTime, current).let { advices.addAll(it) }

        return advices
    }

    override fun reset() {
        doResetCommon()
        botEarlyHeuristics.reset()
        botMidHeuristics.reset()
        botLateHeuristics.reset()
        processedEventIds.clear()
        previousCreepScore = null
        lastCsChangeTime = 0.0
    }

    // ========================================================================
    // Solo para BOT (ADC) — idle detection
    // ========================================================================

    private fun evaluateIdle(
        current: LiveClientDataDto,
        previous: LiveClientDataDto?,
        gameTime: Double,
    ): RoleAdvice? {
        if (getEloTuning()?.enableAdvancedRules == false) return null
        if (isOnCooldown(RULE_IDLE, gameTime)) return null

        val myDetails = current.allPlayers.firstOrNull {
            matchesActivePlayer(it, current.activePlayer)
        } ?: return null

        val currentCs = myDetails.scores?.creepScore ?: return null

        if (previousCreepScore != null && currentCs != previousCreepScore) {
            lastCsChangeTime = gameTime
        }
        if (previousCreepScore == null) {
            lastCsChangeTime = gameTime
        }
        previousCreepScore = currentCs

        val idleThreshold = getEloTuning()?.idleThresholdSeconds ?: 90.0
        val timeSinceLastCs = gameTime - lastCsChangeTime
        if (timeSinceLastCs < idleThreshold) return null

        val currentGold = current.activePlayer?.currentGold ?: 0.0
        val previousGold = previous?.activePlayer?.currentGold ?: 0.0
        val goldDelta = currentGold - previousGold
        if (goldDelta > IDLE_GOLD_DELTA_MIN) return null

        setCooldown(RULE_IDLE, gameTime)
        return RoleAdvice(
            ruleId = RULE_IDLE,
            text = strings.get("bot_idle"),
            type = AdviceType.INFO,
            priority = 55,
        )
    }
}

package com.solsario.shared.core.engine.role

import com.solsario.shared.core.config.Language
import com.solsario.shared.core.engine.BuildPlanStore
import com.solsario.shared.core.engine.role.top.TopEarlyHeuristics
import com.solsario.shared.core.engine.role.top.TopLateHeuristics
import com.solsario.shared.core.engine.role.top.TopMidHeuristics
import com.solsario.shared.core.i18n.StringsProvider
import com.solsario.shared.datamodels.riot.AdviceType
import com.solsario.shared.datamodels.riot.LiveClientDataDto
import com.solsario.shared.datamodels.riot.PatchBulletinDto
import com.solsario.shared.datamodels.riot.matchesActivePlayer

class TopRuleEngine(strings: StringsProvider, buildPlanStore: BuildPlanStore) :
    BaseRoleRuleEngine(strings, "top", buildPlanStore = buildPlanStore) {

    override val role = "TOP"
    override var eloLevel: EloLevel? = null

    companion object {
        private const val RULE_OBJECTIVE_DRAGON = "top_objective_dragon"
        private const val RULE_OBJECTIVE_HERALD = "top_objective_herald"
        private const val RULE_OBJECTIVE_BARON = "top_objective_baron"
        private const val RULE_OBJECTIVE_VOIDGRUBS = "top_voidgrubs"
        private const val RULE_VISION = "top_vision"
        private const val RULE_LEVEL6 = "top_level6"
        private const val RULE_GOLD_BACK = "top_gold_back"
        private const val RULE_BUILD_REMINDER = "top_build_reminder"
        private const val RULE_IDLE = "top_idle"

        private const val OBJECTIVE_COOLDOWN = 60.0
        private const val VISION_COOLDOWN = 90.0
        private const val BUILD_REMINDER_COOLDOWN = 120.0
        private const val IDLE_COOLDOWN = 120.0
        private const val MACRO_COOLDOWN = 120.0
        private const val IDLE_GOLD_DELTA_MIN = 50.0
    }

    private val processedEventIds = mutableSetOf<Int>()

    private val topEarlyHeuristics = TopEarlyHeuristics(strings)
    private val topMidHeuristics = TopMidHeuristics(strings)
    private val topLateHeuristics = TopLateHeuristics(strings, processedEventIds)

    private var previousCreepScore: Int? = null
    private var lastCsChangeTime: Double = 0.0

    override fun evaluate(
        current: LiveClientDataDto,
        previous: LiveClientDataDto?,
        bulletin: PatchBulletinDto,
        language: Language,
    ): List<RoleAdvice> {
        val gameTime = current.gameData?.gameTime ?: return emptyList()
        val me = current.activePlayer ?: return emptyList()

        val advices = mutableListOf<RoleAdvice>()

        advices.addAll(topEarlyHeuristics.evaluate(current, gameTime, eloTuning, objectiveTimings))
        advices.addAll(topMidHeuristics.evaluate(current, gameTime, eloTuning, objectiveTimings))
        advices.addAll(topLateHeuristics.evaluate(current, gameTime, eloTuning, objectiveTimings))

        advices.addAll(
            evaluateObjective(
                gameTime = gameTime,
                current = current,
                dragonRuleId = RULE_OBJECTIVE_DRAGON,
                heraldRuleId = RULE_OBJECTIVE_HERALD,
                baronRuleId = RULE_OBJECTIVE_BARON,
                voidgrubRuleId = RULE_OBJECTIVE_VOIDGRUBS,
            )
        )

        evaluateVision(gameTime, RULE_VISION)?.let { advices.add(it) }
        evaluateLevel6(me.level, gameTime, RULE_LEVEL6)?.let { advices.add(it) }
        evaluateGoldBack(
            current = current,
            gameTime = gameTime,
            goldRuleId = RULE_GOLD_BACK,
        )?.let { advices.add(it) }
        evaluateBuildReminder(
            current = current,
            gameTime = gameTime,
            buildReminderRuleId = RULE_BUILD_REMINDER,
        )?.let { advices.add(it) }
        evaluateIdle(current, previous, gameTime)?.let { advices.add(it) }

        advices.addAll(evaluateGlobalObjectives(gameTime, current))

        return advices
    }

    override fun cooldownFor(ruleId: String): Double? = when (ruleId) {
        RULE_IDLE -> IDLE_COOLDOWN
        RULE_LEVEL6 -> MACRO_COOLDOWN
        RULE_BUILD_REMINDER -> BUILD_REMINDER_COOLDOWN
        RULE_VISION -> VISION_COOLDOWN
        RULE_GOLD_BACK -> MACRO_COOLDOWN
        RULE_OBJECTIVE_DRAGON, RULE_OBJECTIVE_HERALD, RULE_OBJECTIVE_BARON ->
            OBJECTIVE_COOLDOWN
        else -> MACRO_COOLDOWN
    }

    override fun reset() {
        doResetCommon()
        topEarlyHeuristics.reset()
        topMidHeuristics.reset()
        topLateHeuristics.reset()
        processedEventIds.clear()
        previousCreepScore = null
        lastCsChangeTime = 0.0
    }

    // Warns when the creep score has not changed for the idle threshold and gold is not rising.
    private fun evaluateIdle(
        current: LiveClientDataDto,
        previous: LiveClientDataDto?,
        gameTime: Double,
    ): RoleAdvice? {
        if (eloTuning?.enableAdvancedRules == false) return null
        if (isOnCooldown(RULE_IDLE, gameTime)) return null

        val myDetails = current.allPlayers.firstOrNull { it.matchesActivePlayer(current.activePlayer) } ?: return null
        val currentCs = myDetails.scores?.creepScore ?: return null
        val prevCs = previousCreepScore

        if (prevCs != null && currentCs != prevCs) {
            lastCsChangeTime = gameTime
        }
        if (prevCs == null) {
            lastCsChangeTime = gameTime
        }
        previousCreepScore = currentCs

        val idleThreshold = eloTuning?.idleThresholdSeconds ?: 90.0
        val timeSinceLastCs = gameTime - lastCsChangeTime
        if (timeSinceLastCs < idleThreshold) return null

        val currentGold = current.activePlayer?.currentGold ?: 0.0
        val prevGold = previous?.activePlayer?.currentGold ?: 0.0
        val goldIncrease = currentGold - prevGold
        if (goldIncrease > IDLE_GOLD_DELTA_MIN) return null

        setCooldown(RULE_IDLE, gameTime)
        return RoleAdvice(
            id = RULE_IDLE,
            text = strings.get("top_idle"),
            type = AdviceType.INFO,
            priority = 55,
        )
    }
}

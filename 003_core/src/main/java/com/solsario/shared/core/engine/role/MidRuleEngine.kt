package com.solsario.shared.core.engine.role

import com.solsario.shared.core.config.Language
import com.solsario.shared.core.engine.BuildPlanStore
import com.solsario.shared.core.engine.role.mid.MidEarlyHeuristics
import com.solsario.shared.core.engine.role.mid.MidLateHeuristics
import com.solsario.shared.core.engine.role.mid.MidMidHeuristics
import com.solsario.shared.core.i18n.StringsProvider
import com.solsario.shared.datamodels.riot.AdviceType
import com.solsario.shared.datamodels.riot.LiveClientDataDto
import com.solsario.shared.datamodels.riot.PatchBulletinDto
import com.solsario.shared.datamodels.riot.matchesActivePlayer

/**
 * MID:
 * - Vision control
 * - Objetivos
 * - Gold Economy
 * - idle
 */

class MidRuleEngine(
    strings: StringsProvider,
    buildPlanStore: BuildPlanStore
) : BaseRoleRuleEngine(strings, "mid", buildPlanStore = buildPlanStore) {
    override val role: String = "MID"

    override var eloLevel: EloLevel? = null

    private var previousCreepScore: Int? = null
    private var lastCsChangeTime: Double = 0.0

    private val processedEventIds = mutableSetOf<Int>()
    private val midEarlyHeuristics = MidEarlyHeuristics(strings)
    private val midMidHeuristics = MidMidHeuristics(strings)
    private val midLateHeuristics = MidLateHeuristics(strings, processedEventIds)

    override fun evaluate(
        current: LiveClientDataDto,
        previous: LiveClientDataDto?,
        bulletin: PatchBulletinDto,
        language: Language
    ): List<RoleAdvice> {
        @Suppress("DEPRECATION")
        val gameTime = current.gameData?.gameTime ?: return emptyList()
        val activePlayer = current.activePlayer ?: return emptyList()
        val advices = mutableListOf<RoleAdvice>()

        // Heurísticas base
        advices += midEarlyHeuristics.evaluate(current, gameTime, eloTuning, objectiveTimings)
        advices += midMidHeuristics.evaluate(current, gameTime, eloTuning, objectiveTimings)
        advices += midLateHeuristics.evaluate(current, gameTime, eloTuning, objectiveTimings)

        // 1. Objetivos globales (Dragon, Herald, Baron, Voidgrubs)
        advices += evaluateObjective(
            gameTime, current,
            RULE_OBJECTIVE_DRAGON, RULE_OBJECTIVE_HERALD,
            RULE_OBJECTIVE_BARON, RULE_OBJECTIVE_VOIDGRUBS
        )

        // 2. Vision period 90 secs
        evaluateVision(gameTime, RULE_VISION)?.let { advices += it }

        // 3. Nivel 6
        evaluateLevel6(activePlayer.level, gameTime, RULE_LEVEL6)?.let { advices += it }

        // 4. Gold back
        evaluateGoldBack(current, gameTime, RULE_GOLD_BACK)?.let { advices += it }

        // 5. Build reminder
        evaluateBuildReminder(current, gameTime, RULE_BUILD_REMINDER)?.let { advices += it }

        // 6. Idle detection
        evaluateIdle(current, previous, gameTime)?.let { advices += it }

        // 7. Macro advice
        advices += evaluateGlobalObjectives(gameTime, current)

        return advices
    }

    /**
     * Idle detection para jugar de forma mas inmediata.
     */
    private fun evaluateIdle(
        current: LiveClientDataDto,
        previous: LiveClientDataDto?,
        gameTime: Double
    ): RoleAdvice? {
        val tuning = eloTuning
        if (tuning != null && !tuning.enableAdvancedRules) return null
        if (isOnCooldown(RULE_IDLE, gameTime)) return null

        val allPlayers = current.allPlayers
        val player = allPlayers.find { it.matchesActivePlayer(current.activePlayer) } ?: return null
        val scores = player.scores ?: return null
        val currentCs = scores.creepScore

        if (previousCreepScore != null && currentCs != previousCreepScore) {
            lastCsChangeTime = gameTime
        }
        if (previousCreepScore == null) {
            lastCsChangeTime = gameTime
        }
        previousCreepScore = currentCs

        val idleThreshold = eloTuning?.idleThresholdSeconds ?: 90.0
        val timeSinceLastCs = gameTime - lastCsChangeTime
        if (timeSinceLastCs < idleThreshold) return null

        val goldDelta = (current.activePlayer?.currentGold ?: 0.0) -
            (previous?.activePlayer?.currentGold ?: 0.0)
        val isGoldFarming = goldDelta > IDLE_GOLD_DELTA_MIN
        if (isGoldFarming) return null

        setCooldown(RULE_IDLE, gameTime)
        return RoleAdvice(
            "mid_idle",
            strings.get("mid_idle"),
            AdviceType.INFO,
            55
        )
    }

    override fun reset() {
        doResetCommon()
        midEarlyHeuristics.reset()
        midMidHeuristics.reset()
        midLateHeuristics.reset()
        processedEventIds.clear()
        previousCreepScore = null
        lastCsChangeTime = 0.0
    }

    companion object {
        private const val RULE_OBJECTIVE_DRAGON = "mid_objective_dragon"
        private const val RULE_OBJECTIVE_HERALD = "mid_objective_herald"
        private const val RULE_OBJECTIVE_BARON = "mid_objective_baron"
        private const val RULE_OBJECTIVE_VOIDGRUBS = "mid_voidgrubs"
        private const val RULE_VISION = "mid_vision"

        private const val RULE_LEVEL6 = "mid_level6"
        private const val RULE_GOLD_BACK = "mid_gold_back"
        private const val RULE_BUILD_REMINDER = "mid_build_reminder"
        private const val RULE_IDLE = "mid_idle"

        private const val OBJECTIVE_COOLDOWN = 60.0     // seg
        private const val VISION_COOLDOWN = 90.0        // seg
        private const val BUILD_REMINDER_COOLDOWN = 120.0 // seg
        private const val IDLE_COOLDOWN = 120.0          // seg
        private const val MACRO_COOLDOWN = 120.0         // seg
        private const val IDLE_GOLD_DELTA_MIN = 50.0
    }

    override fun cooldownFor(ruleId: String): Double? = when (ruleId) {
        "mid_objective_dragon", "mid_objective_herald",
        "mid_objective_baron" -> OBJECTIVE_COOLDOWN
        "mid_vision" -> VISION_COOLDOWN
        "mid_level6" -> 120.0
        "mid_gold_back" -> 120.0
        "mid_build_reminder" -> BUILD_REMINDER_COOLDOWN
        "mid_idle" -> IDLE_COOLDOWN
        else -> MACRO_COOLDOWN
    }
}

package com.solsario.shared.core.engine.role.bot

import com.solsario.shared.core.engine.role.EloTuningConfig
import com.solsario.shared.core.engine.role.GamePhase
import com.solsario.shared.core.engine.role.ObjectiveTimings
import com.solsario.shared.core.engine.role.RoleAdvice
import com.solsario.shared.core.i18n.StringsProvider
import com.solsario.shared.datamodels.riot.AdviceType
import com.solsario.shared.datamodels.riot.LiveClientDataDto
import com.solsario.shared.datamodels.riot.matchesActivePlayer

class BotEarlyHeuristics(private val strings: StringsProvider) {

    private val firedOnce = mutableSetOf<String>()
    private val cooldowns = mutableMapOf<String, Double>()

    fun evaluate(current: LiveClientDataDto, gameTime: Double, eloTuning: EloTuningConfig?, objectiveTimings: ObjectiveTimings): List<RoleAdvice> {
        val advices = mutableListOf<RoleAdvice>()
        evaluateTracking(gameTime, eloTuning)?.let { advices.add(it) }
        evaluateFarming(gameTime)?.let { advices.add(it) }
        evaluatePressure(current, gameTime, eloTuning)?.let { advices.add(it) }
        evaluateScuttle(current, gameTime, objectiveTimings)?.let { advices.add(it) }
        return advices
    }

    fun reset() {
        firedOnce.clear()
        cooldowns.clear()
    }

    private fun isOnCooldown(ruleId: String, gameTime: Double, cooldown: Double = 120.0): Boolean {
        val lastFired = cooldowns[ruleId] ?: return false
        return gameTime - lastFired < cooldown
    }

    private fun setCooldown(ruleId: String, gameTime: Double) {
        cooldowns[ruleId] = gameTime
    }

    private fun evaluateTracking(gameTime: Double, eloTuning: EloTuningConfig?): RoleAdvice? {
        if (!GamePhase.isPhaseActive(gameTime, GamePhase.EARLY)) return null
        val windowStart = eloTuning?.trackingWindowStart ?: 120.0
        val windowEnd = eloTuning?.trackingWindowEnd ?: 240.0
        if (gameTime < windowStart || gameTime > windowEnd) return null
        if (isOnCooldown(RULE_TRACKING, gameTime)) return null
        setCooldown(RULE_TRACKING, gameTime)
        return RoleAdvice(
            id = RULE_TRACKING,
            text = strings.get("bot_tracking"),
            type = AdviceType.INFO,
            priority = 80,
        )
    }

    private fun evaluateFarming(gameTime: Double): RoleAdvice? {
        if (firedOnce.contains(RULE_FARMING)) return null
        if (!GamePhase.isPhaseActive(gameTime, GamePhase.EARLY) || gameTime > FARMING_END) return null
        firedOnce.add(RULE_FARMING)
        return RoleAdvice(
            id = RULE_FARMING,
            text = strings.get("bot_farming"),
            type = AdviceType.INFO,
            priority = 80,
        )
    }

    private fun evaluateScuttle(current: LiveClientDataDto, gameTime: Double, objectiveTimings: ObjectiveTimings): RoleAdvice? {
        if (!GamePhase.isPhaseActive(gameTime, GamePhase.EARLY)) return null
        if (gameTime < objectiveTimings.scuttleFirstSpawn + SCRUTTLE_PRE_OFFSET || gameTime > objectiveTimings.scuttleFirstSpawn + SCRUTTLE_POST_OFFSET) return null

        if (firedOnce.contains(RULE_SCUTTLE)) return null
        firedOnce.add(RULE_SCUTTLE)

        val myDetails = current.allPlayers.firstOrNull { it.matchesActivePlayer(current.activePlayer) } ?: return null
        val myTeam = myDetails.team ?: return null
        val myCs = myDetails.scores?.creepScore ?: 0

        val enemyBot = current.allPlayers.firstOrNull {
            it.team != myTeam &&
                (it.position == "BOTTOM" || it.position == "ADC" || it.position == "CARRY")
        }
        val enemyCs = enemyBot?.scores?.creepScore ?: 0
        val csDiff = myCs - enemyCs

        return if (csDiff >= 0) {
            RoleAdvice(
                id = RULE_SCUTTLE,
                text = strings.get("bot_scuttle"),
                type = AdviceType.INFO,
                priority = 75,
            )
        } else {
            RoleAdvice(
                id = RULE_SCUTTLE,
                text = strings.get("bot_scuttle_caution"),
                type = AdviceType.INFO,
                priority = 70,
            )
        }
    }

    private fun evaluatePressure(current: LiveClientDataDto, gameTime: Double, eloTuning: EloTuningConfig?): RoleAdvice? {
        if (!GamePhase.isPhaseActive(gameTime, GamePhase.EARLY) || gameTime < PRESSURE_START) return null

        val myDetails = current.allPlayers.firstOrNull { it.matchesActivePlayer(current.activePlayer) } ?: return null
        val myTeam = myDetails.team ?: return null
        val myCs = myDetails.scores?.creepScore ?: 0

        val enemyBot = current.allPlayers.firstOrNull {
            it.team != myTeam &&
                (it.position == "BOTTOM" || it.position == "ADC" || it.position == "CARRY")
        }
        val enemyCs = enemyBot?.scores?.creepScore ?: 0
        val csDiff = myCs - enemyCs

        val csLeadThreshold = eloTuning?.csLeadThreshold ?: 12
        val csDeficitThreshold = eloTuning?.csDeficitThreshold ?: 15

        if (csDiff >= csLeadThreshold && !isOnCooldown(RULE_PRESSURE_LEAD, gameTime, PRESSURE_COOLDOWN)) {
            setCooldown(RULE_PRESSURE_LEAD, gameTime)
            return RoleAdvice(
                id = RULE_PRESSURE_LEAD,
                text = strings.get("bot_pressure_lead", csDiff),
                type = AdviceType.INFO,
                priority = 70,
            )
        }

        if (csDiff <= -csDeficitThreshold && !isOnCooldown(RULE_PRESSURE_DEFICIT, gameTime, PRESSURE_COOLDOWN)) {
            setCooldown(RULE_PRESSURE_DEFICIT, gameTime)
            return RoleAdvice(
                id = RULE_PRESSURE_DEFICIT,
                text = strings.get("bot_pressure_deficit", -csDiff),
                type = AdviceType.DANGER,
                priority = 75,
            )
        }

        return null
    }

    companion object {
        private const val RULE_TRACKING = "bot_tracking"
        private const val RULE_FARMING = "bot_farming"
        private const val RULE_PRESSURE_LEAD = "bot_pressure_lead"
        private const val RULE_PRESSURE_DEFICIT = "bot_pressure_deficit"
        private const val RULE_SCUTTLE = "bot_scuttle"

        private const val TRACKING_START = 120.0
        private const val TRACKING_END = 240.0
        private const val FARMING_END = 300.0
        private const val PRESSURE_START = 120.0
        private const val SCRUTTLE_PRE_OFFSET = -35.0
        private const val SCRUTTLE_POST_OFFSET = 30.0
        private const val MACRO_COOLDOWN = 120.0
        private const val PRESSURE_COOLDOWN = 90.0
    }
}

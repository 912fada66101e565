package com.solsario.shared.core.engine.role.mid

import com.solsario.shared.core.engine.role.EloTuningConfig
import com.solsario.shared.core.engine.role.GamePhase
import com.solsario.shared.core.engine.role.ObjectiveTimings
import com.solsario.shared.core.engine.role.RoleAdvice
import com.solsario.shared.core.i18n.StringsProvider
import com.solsario.shared.datamodels.riot.AdviceType
import com.solsario.shared.datamodels.riot.LiveClientDataDto
import com.solsario.shared.datamodels.riot.matchesActivePlayer

class MidMidHeuristics(
    private val strings: StringsProvider
) {
    private val firedOnce = mutableSetOf<String>()
    private val cooldownMap = mutableMapOf<String, Double>()

    // Set once a voidgrub kill is seen; suppresses the alert until reset().
    private var voidgrubsTaken = false

    companion object {
        private const val RULE_ROAM = "mid_roam"
        private const val RULE_VOIDGRUBS = "mid_voidgrubs"
        private const val RULE_HERALD_ROTATION = "mid_herald_rotation"
        private const val RULE_ROLE_QUEST = "mid_role_quest"
        private const val ROAM_COOLDOWN = 45.0
        private const val HERALD_ROTATION_END = 1020.0
        private const val ROLE_QUEST_START = 600.0
        private const val MACRO_COOLDOWN = 120.0
    }

    fun getCooldowns(): Map<String, Double> = cooldownMap

    fun evaluate(
        current: LiveClientDataDto,
        gameTime: Double,
        eloTuning: EloTuningConfig?,
        objectiveTimings: ObjectiveTimings
    ): List<RoleAdvice> {
        val advices = mutableListOf<RoleAdvice>()
        evaluateRoam(current, gameTime, eloTuning)?.let { advices.add(it) }
        evaluateVoidgrubs(current, gameTime, objectiveTimings, eloTuning)?.let { advices.add(it) }
        evaluateHeraldRotation(current, gameTime, objectiveTimings, eloTuning)?.let { advices.add(it) }
        evaluateRoleQuest(gameTime, objectiveTimings)?.let { advices.add(it) }
        return advices
    }

    fun reset() {
        firedOnce.clear()
        cooldownMap.clear()
        voidgrubsTaken = false
    }

    private fun isOnCooldown(ruleId: String, gameTime: Double): Boolean {
        val lastFired = cooldownMap[ruleId] ?: return false
        return (gameTime - lastFired) < cooldownFor(ruleId)
    }

    private fun cooldownFor(ruleId: String): Double = when (ruleId) {
        RULE_ROAM -> ROAM_COOLDOWN
        else -> MACRO_COOLDOWN
    }

    private fun setCooldown(ruleId: String, gameTime: Double) {
        cooldownMap[ruleId] = gameTime
    }

    private fun evaluateRoam(
        current: LiveClientDataDto,
        gameTime: Double,
        eloTuning: EloTuningConfig?
    ): RoleAdvice? {
        if (!GamePhase.MID.let { GamePhase.isPhaseActive(gameTime, it) }) return null
        val cooldown = ROAM_COOLDOWN * (eloTuning?.cooldownMultiplier ?: 1.0)
        val lastFired = cooldownMap[RULE_ROAM]
        if (lastFired != null && (gameTime - lastFired) < cooldown) return null

        val activePlayer = current.allPlayers.firstOrNull { it.matchesActivePlayer(current.activePlayer) } ?: return null
        val myTeam = activePlayer.team ?: return null
        val enemyMid = current.allPlayers.firstOrNull {
            it.team != myTeam && (it.position == "MIDDLE" || it.position == "MID")
        }
        val midDead = enemyMid?.isDead == true
        val midLowHp = enemyMid?.championStats?.let {
            (it.currentHealth / it.maxHealth) < 0.3
        } ?: false

        if (midDead || midLowHp) {
            cooldownMap[RULE_ROAM] = gameTime
            val suffix = if (midDead) "dead" else "low"
            return RoleAdvice(RULE_ROAM, strings.get("mid_roam_$suffix"), AdviceType.INFO, 85)
        }
        return null
    }

    private fun evaluateVoidgrubs(
        current: LiveClientDataDto,
        gameTime: Double,
        objectiveTimings: ObjectiveTimings,
        eloTuning: EloTuningConfig?
    ): RoleAdvice? {
        if (!GamePhase.isPhaseActive(gameTime, GamePhase.EARLY, GamePhase.MID)) return null
        if (!objectiveTimings.hasVoidgrubs) return null
        if (voidgrubsTaken) return null
        if (gameTime < objectiveTimings.voidgrubFirstSpawn - objectiveTimings.alertWindowSeconds) return null
        if (gameTime > objectiveTimings.voidgrubDespawn) return null

        val events = current.events?.events
        val grubsKilled = events?.any { it.eventName == "VoidgrubKill" } ?: false
        if (grubsKilled) {
            voidgrubsTaken = true
            return null
        }

        val cooldown = MACRO_COOLDOWN * (eloTuning?.cooldownMultiplier ?: 1.0)
        val lastFired = cooldownMap[RULE_VOIDGRUBS]
        if (lastFired != null && (gameTime - lastFired) < cooldown) return null
        cooldownMap[RULE_VOIDGRUBS] = gameTime

        return RoleAdvice(RULE_VOIDGRUBS, strings.get(RULE_VOIDGRUBS), AdviceType.DANGER, 78, "VOIDGRUB_SPAWN")
    }

    private fun evaluateHeraldRotation(
        current: LiveClientDataDto,
        gameTime: Double,
        objectiveTimings: ObjectiveTimings,
        eloTuning: EloTuningConfig?
    ): RoleAdvice? {
        if (!GamePhase.MID.let { GamePhase.isPhaseActive(gameTime, it) }) return null
        if (eloTuning != null && !eloTuning.enableAdvancedRules) return null
        if (gameTime < objectiveTimings.heraldSpawn) return null
        if (gameTime > HERALD_ROTATION_END) return null
        if (!objectiveTimings.hasHerald) return null

        val events = current.events?.events
        val heraldKilled = events?.any { event ->
            event.eventName?.contains("Herald") == true
        } ?: false
        if (heraldKilled) return null

        if (isOnCooldown(RULE_HERALD_ROTATION, gameTime)) return null
        setCooldown(RULE_HERALD_ROTATION, gameTime)
        return RoleAdvice(RULE_HERALD_ROTATION, strings.get(RULE_HERALD_ROTATION), AdviceType.DANGER, 78)
    }

    private fun evaluateRoleQuest(gameTime: Double, objectiveTimings: ObjectiveTimings): RoleAdvice? {
        if (!GamePhase.MID.let { GamePhase.isPhaseActive(gameTime, it) }) return null
        if (gameTime < ROLE_QUEST_START || gameTime > objectiveTimings.heraldSpawn + 60.0) return null
        if (firedOnce.contains(RULE_ROLE_QUEST)) return null
        firedOnce.add(RULE_ROLE_QUEST)
        return RoleAdvice(RULE_ROLE_QUEST, strings.get(RULE_ROLE_QUEST), AdviceType.POWER_SPIKE, 70)
    }
}
